/*
 * Holds one scheduler queue: its name and path, capacities, state, properties and resource maps,
 * plus object links to its parent, children and partition. Children are recorded twice.
 * childrenQueueNames is serialized and filled by addChildName. childrenQueues holds object links,
 * is ignored by JSON and XML, and is filled by addChild. Callers building a tree call both so that
 * isLeaf and getChildrenCount agree. Equality and hashing come from the toString text, which
 * covers only some fields and none of the object links, so comparing queues never walks the tree.
 */
package com.wellerix.cpx.server.api.entities.resource_entities;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.bind.annotation.XmlTransient;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class SchedulerQueueEntity implements Resource, Serializable {

    private String name;
    private String queuePath;
    private QueueCapacity capacity;
    private QueueCapacity maxCapacity;
    private QueueCapacity usedCapacity;
    private String absoluteCapacity;
    private String absoluteUsedCapacity;
    private String weight;
    private String state;
    private Set<String> childrenQueueNames;
    private String parentQueueName;
    private String partitionName;

    /**
     * Hidden from JSON even though public accessors exist. The set starts empty and, being a
     * HashSet, keeps no order.
     */
    @JsonIgnore
    private Set<String> nodeLabels;

    private Map<String, String> properties;

    /**
     * This three-way flag stays null until set, and while null the NON_NULL rule leaves it out of
     * JSON.
     */
    private Boolean noCapacitiesReturned = null;

    //helper fields - not used by Jackson de-serializer/serializer
    @XmlTransient
    @JsonIgnore
    private List<SchedulerQueueEntity> childrenQueues;
    @XmlTransient
    @JsonIgnore
    private SchedulerQueueEntity parentQueue;
    @XmlTransient
    @JsonIgnore
    private SchedulerPartitionEntity partition;

    private Map<String, String> configuredMinResource;
    private Map<String, String> configuredMaxResource;
    private Map<String, String> effectiveMinResource;
    private Map<String, String> effectiveMaxResource;

    /**
     * Collections start empty rather than null, so the add methods work without setup.
     * parentQueueName starts as an empty string, so a queue with no parent still writes the key,
     * because NON_NULL drops only nulls.
     */
    public SchedulerQueueEntity() {
        // The LinkedHashSet keeps child names in the order added, and a repeated name is stored
        // once.
        childrenQueueNames = new LinkedHashSet<>();
        childrenQueues = new ArrayList<>();
        nodeLabels = new HashSet<>();
        properties = new LinkedHashMap<>();
        parentQueueName = "";
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getQueuePath() {
        return queuePath;
    }

    public void setQueuePath(String queuePath) {
        this.queuePath = queuePath;
    }

    public Set<String> getChildrenQueueNames() {
        return childrenQueueNames;
    }

    public void setChildrenQueueNames(Set<String> childrenQueueNames) {
        this.childrenQueueNames = childrenQueueNames;
    }

    public QueueCapacity getCapacity() {
        return capacity;
    }

    public void setCapacity(QueueCapacity capacity) {
        this.capacity = capacity;
    }

    public QueueCapacity getMaxCapacity() {
        return maxCapacity;
    }

    public void setMaxCapacity(QueueCapacity maxCapacity) {
        this.maxCapacity = maxCapacity;
    }

    public QueueCapacity getUsedCapacity() {
        return usedCapacity;
    }

    public void setUsedCapacity(QueueCapacity usedCapacity) {
        this.usedCapacity = usedCapacity;
    }

    public String getAbsoluteCapacity() {
        return absoluteCapacity;
    }

    public void setAbsoluteCapacity(String absoluteCapacity) {
        this.absoluteCapacity = absoluteCapacity;
    }

    public String getAbsoluteUsedCapacity() {
        return absoluteUsedCapacity;
    }

    public void setAbsoluteUsedCapacity(String absoluteUsedCapacity) {
        this.absoluteUsedCapacity = absoluteUsedCapacity;
    }

    public String getWeight() {
        return weight;
    }

    public void setWeight(String weight) {
        this.weight = weight;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getParentQueueName() {
        return parentQueueName;
    }

    public void setParentQueueName(String parentQueueName) {
        this.parentQueueName = parentQueueName;
    }

    public String getPartitionName() {
        return partitionName;
    }

    public void setPartitionName(String partitionName) {
        this.partitionName = partitionName;
    }

    public Set<String> getNodeLabels() {
        return nodeLabels;
    }

    public void addNodeLabel(String nodeLabel) {
        this.nodeLabels.add(nodeLabel);
    }

    /**
     * Replacing the set with null makes a later addNodeLabel throw NullPointerException.
     */
    public void setNodeLabels(Set<String> nodeLabels) {
        this.nodeLabels = nodeLabels;
    }

    public List<SchedulerQueueEntity> getChildrenQueues() {
        return childrenQueues;
    }

    public Map<String, String> getProperties() {
        return properties;
    }

    /**
     * A null key is skipped silently, while a null value is stored. A repeated key overwrites its
     * value but keeps its first position.
     */
    public void addToProperties(String key, String value) {
        if (key != null) {
            this.properties.put(key, value);
        }
    }

    public SchedulerQueueEntity getParentQueue() {
        return parentQueue;
    }

    public void setParentQueue(SchedulerQueueEntity parentQueue) {
        this.parentQueue = parentQueue;
    }

    public SchedulerPartitionEntity getPartition() {
        return partition;
    }

    public void setPartition(SchedulerPartitionEntity partition) {
        this.partition = partition;
    }

    /**
     * There is no duplicate check, and the child's parentQueue is not set here. Callers link that
     * side with setParentQueue.
     */
    public void addChild(SchedulerQueueEntity queue) {
        this.childrenQueues.add(queue);
    }

    public void addChildName(String queueName) {
        this.childrenQueueNames.add(queueName);
    }

    @XmlTransient
    @JsonIgnore
    public boolean isLeaf() {
        // This reads the object links, not the names, so a queue that has child names but no
        // linked children reports itself as a leaf.
        return childrenQueues.isEmpty();
    }

    @XmlTransient
    @JsonIgnore
    public int getChildrenCount() {
        // This counts names from addChildName, not linked children, so it can differ from what
        // isLeaf implies.
        return childrenQueueNames.size();
    }

    public Boolean getNoCapacitiesReturned() {
        return noCapacitiesReturned;
    }

    public void setNoCapacitiesReturned(Boolean noCapacitiesReturned) {
        this.noCapacitiesReturned = noCapacitiesReturned;
    }

    public Map<String, String> getConfiguredMinResource() {
        return configuredMinResource;
    }

    public void setConfiguredMinResource(Map<String, String> configuredMinResource) {
        this.configuredMinResource = configuredMinResource;
    }

    public Map<String, String> getConfiguredMaxResource() {
        return configuredMaxResource;
    }

    public void setConfiguredMaxResource(Map<String, String> configuredMaxResource) {
        this.configuredMaxResource = configuredMaxResource;
    }

    public Map<String, String> getEffectiveMinResource() {
        return effectiveMinResource;
    }

    public void setEffectiveMinResource(Map<String, String> effectiveMinResource) {
        this.effectiveMinResource = effectiveMinResource;
    }

    public Map<String, String> getEffectiveMaxResource() {
        return effectiveMaxResource;
    }

    public void setEffectiveMaxResource(Map<String, String> effectiveMaxResource) {
        this.effectiveMaxResource = effectiveMaxResource;
    }

    @Override
    public String toString() {
        // capacity and maxCapacity are embedded through QueueCapacity.toString without outer
        // quotes, while usedCapacity is wrapped in extra quotes. weight, absoluteUsedCapacity,
        // partitionName, nodeLabels, noCapacitiesReturned, the four resource maps and all object
        // links are left out.
        return "{" + '"' + "name" + '"' +
                " :" + '"' + name + '"' + ", "
                + '"' + "queuePath" + '"' + " : " + '"' + queuePath + '"' + ", "
                + '"' + "capacity" + '"' + " : " + capacity + ", "
                + '"' + "maxCapacity" + '"' + " : " + maxCapacity + ", "
                + '"' + "usedCapacity" + '"' + " : " + '"' + usedCapacity + '"' + ", "
                + '"' + "absoluteCapacity" + '"' + " : " + '"' + absoluteCapacity + '"' + ", "
                + '"' + "state" + '"' + " : " + '"' + state + '"' + ", "
                + '"' + "childrenQueueNames" + '"' + " : " + '"' + childrenQueueNames + '"' + ", "
                + '"' + "parentQueueName" + '"' + " : " + '"' + parentQueueName + '"' + ", "
                + '"' + "properties" + '"' + " : " + '"' + properties + '"' + '}';
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof SchedulerQueueEntity)) {
            return false;
        }
        // Two queues that differ only in fields missing from toString, such as weight, count as
        // equal. Since instanceof is used, a subclass instance can equal a base instance.
        return toString().equals(((SchedulerQueueEntity) other).toString());
    }

    @Override
    public int hashCode() {
        // Using the same text as equals keeps equal queues hashing alike. Changing any included
        // field while a queue sits in a hash-based collection changes its hash.
        return toString().hashCode();
    }
}
