package com.wellerix.cpx.server.api.entities.resource_entities;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * A partition of a property config: its name and the queues it sets.
 */
public class QueuePartitionEntity {
    private String name;
    private List<SchedulerQueueEntity> queues = new ArrayList<>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<SchedulerQueueEntity> getQueues() {
        return queues;
    }

    public void addToQueues(SchedulerQueueEntity queue) {
        queues.add(queue);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        QueuePartitionEntity that = (QueuePartitionEntity) o;
        return Objects.equals(name, that.name) && Objects.equals(queues, that.queues);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, queues);
    }

    /**
     * JSON-like text, embedded unquoted in the CM store text of property configs.
     */
    @Override
    public String toString() {
        return "{" + '"' + "name" + '"' + " : " + '"' + name + '"' + ", "
                + '"' + "queues" + '"' + " : " + queues + '}';
    }
}
