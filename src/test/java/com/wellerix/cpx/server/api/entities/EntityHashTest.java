/*
 * Checks that entities equal by content also hash alike, so a HashSet keeps one of them. It covers
 * two cluster entities differing only in the active RM URL, two separately built partitions, and
 * their first queues.
 */
package com.wellerix.cpx.server.api.entities;

import static org.junit.Assert.assertEquals;

import com.wellerix.cpx.server.api.entities.resource_entities.SchedulerPartitionEntity;
import com.wellerix.cpx.server.api.entities.resource_entities.SchedulerQueueEntity;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;

/**
 * Entities that are equal count once in a hash set.
 */
public class EntityHashTest {

  /**
   * Builds new objects on each call, so every set below compares distinct instances with the same
   * content.
   */
  private static SchedulerPartitionEntity partition() {
    SchedulerQueueEntity queue = new SchedulerQueueEntity();
    queue.setName("b");
    queue.setQueuePath("root.b");
    SchedulerPartitionEntity partition = new SchedulerPartitionEntity();
    partition.setName("default");
    partition.addToQueues(queue);
    return partition;
  }

  @Test
  public void equalEntitiesShareOneHashSetEntry() {
    ClusterEntity snapshot = new ClusterEntity("cluster1", "one");
    // The set must still hold one entry, so the test expects the active RM URL to play no part in
    // equality or hashing.
    snapshot.setActiveRMUrl("http://rm2:8088");
    assertEquals(1, new HashSet<>(Arrays.asList(new ClusterEntity("cluster1", "one"), snapshot))
        .size());
    assertEquals(1, new HashSet<>(Arrays.asList(partition(), partition())).size());
    assertEquals(1, new HashSet<>(Arrays.asList(partition().getQueuesList().get(0),
        partition().getQueuesList().get(0))).size());
  }
}
