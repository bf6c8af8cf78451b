/*
 * Carries a scheduler configuration change: a capacity mode, names, per-partition queue lists and
 * generic name/value configs, plus a validity flag and a message set by whatever checks it. Two
 * static converters translate between the partition-and-queue form and flat scheduler queue
 * requests. The forward conversion groups queues by parent path within each partition: the first
 * queue seen under a parent becomes the request's own queue, and the rest are attached as sibling
 * capacity maps. The reverse conversion rebuilds queue entities from each main queue and its
 * siblings and regroups them by partition name.
 */
package com.wellerix.cpx.server.api.requests;

import com.wellerix.cpx.server.api.entities.ConfigEntity;
import com.wellerix.cpx.server.api.entities.resource_entities.QueueCapacity;
import com.wellerix.cpx.server.api.entities.resource_entities.QueuePartitionEntity;
import com.wellerix.cpx.server.api.entities.resource_entities.SchedulerQueueEntity;
import com.wellerix.cpx.server.api.res.SchedulerProperty;
import com.wellerix.cpx.server.api.utils.SchedulerQueueRequest;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;

public class PropertyConfigRequest {
	/**
	 * Gson accepts lower- or upper-case spellings and writes the lower-case form, while valueOf in
	 * the constructor and setMode accepts only the exact upper-case constant names.
	 */
	public enum MODE {
		@SerializedName(value = "relative", alternate = { "RELATIVE" })
		RELATIVE, @SerializedName(value = "absolute", alternate = { "ABSOLUTE" })
		ABSOLUTE, @SerializedName(value = "weight", alternate = { "WEIGHT" })
		WEIGHT
	}

	private MODE mode;
	private String displayName;
	private List<QueuePartitionEntity> partitions;
	private List<ConfigEntity> configs;
	private boolean isValid = false;
	private String message;
	private String configName;

	public PropertyConfigRequest(String mode, String displayName,
			List<QueuePartitionEntity> partitions, List<ConfigEntity> configs) {
		// Throws IllegalArgumentException for any string other than RELATIVE, ABSOLUTE or WEIGHT,
		// and NullPointerException for null.
		this.mode = MODE.valueOf(mode);
		this.displayName = displayName;
		this.partitions = partitions;
		this.configs = configs;
	}

	public MODE getMode() {
		return mode;
	}

	public String getDisplayName() {
		return displayName;
	}

	@JsonProperty("configs")
	public List<ConfigEntity> getConfigs() {
		return configs;
	}

	@JsonIgnore
	public Map<String, String> configsAsMap() {
		// A later config with the same name overwrites an earlier one, since put replaces the
		// value.
		Map<String, String> res = new HashMap<>();
		for (ConfigEntity conf : configs) {
			res.put(conf.getName(), conf.getValue());
		}
		return res;
	}

	@JsonIgnore
	public String getMessage() {
		return message;
	}

	public boolean isValid() {
		return isValid;
	}

	public List<QueuePartitionEntity> getPartitions() {
		return partitions;
	}

	public void setMode(String mode) {
		this.mode = MODE.valueOf(mode);
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public void setConfigs(List<ConfigEntity> configs) {
		this.configs = configs;
	}

	public void setPartitions(List<QueuePartitionEntity> partitions) {
		this.partitions = partitions;
	}

	public void setValid(boolean valid) {
		isValid = valid;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getConfigName() {
		return configName;
	}

	public void setConfigName(String configName) {
		this.configName = configName;
	}

	/**
	 * Convert partitions and their queues to SchedulerQueueRequests
	 * @param queuePartitions
	 * @return
	 */
	public static List<SchedulerQueueRequest> convertToSchedulerQueueRequests(
			List<QueuePartitionEntity> queuePartitions) {
		List<SchedulerQueueRequest> schedulerQueueRequests = new ArrayList<>();
		// A config of global configs only has no partitions.
		if (queuePartitions == null) {
			return schedulerQueueRequests;
		}
		for (QueuePartitionEntity partition : queuePartitions) {
			String partitionName = partition.getName();
			List<SchedulerQueueEntity> queues = partition.getQueues();
			// A fresh map for each partition, so queues under the same parent in different
			// partitions produce separate requests.
			Map<String, SchedulerQueueRequest> requests = new HashMap<>();
			for (SchedulerQueueEntity queue : queues) {
				String queueName = queue.getName();
				final String queuePath = queue.getQueuePath();
				// The parent path is the queue path with the queue's own name cut off the end,
				// keeping the trailing dot; e.g. root.a.b with name b gives root.a. with its dot.
				String parentPath = queue
						.getQueuePath()
						.substring(
								0,
								queuePath.length() - queueName.length());
				final String capacity;
				final String maxCapacity;

				// default capacity and maxCapacity from percentage
				if (queue.getCapacity().getPercentage() != null && !queue.getCapacity().getPercentage().isEmpty() &&
						queue.getMaxCapacity().getPercentage() != null && !queue.getMaxCapacity().getPercentage().isEmpty()) {
					capacity = queue.getCapacity().getPercentage();
					maxCapacity = queue.getMaxCapacity().getPercentage();
				}
				// capacity/maxCapacity from raw resources
				else {
					capacity = queue.getCapacity().resourceToString();
					maxCapacity = queue.getMaxCapacity().resourceToString();
				}

				// Example: queues root.a.x and then root.a.y in one partition give one request for
				// root.a.x, with root.a.y carried as a sibling map.
				if (requests.containsKey(parentPath)) {
					List<Map<String, String>> siblingCapacities = requests.get(
							parentPath).getSiblingCapacities();
					Map<String, String> sibling = new HashMap<String, String>() {
						{
							put("queuePath", queuePath);
							put("queueName", queueName);
							put("capacity", capacity);
							put("maximum-capacity", maxCapacity);
						}
					};
					siblingCapacities.add(sibling);
					requests.get(parentPath).setSiblingCapacities(siblingCapacities);
				} else {
					// The first queue under each parent becomes the request's main queue, with its
					// capacities as properties and an empty sibling list for later queues.
					List<SchedulerProperty> queueProperties = new ArrayList<SchedulerProperty>() {
						{
							add(new SchedulerProperty("capacity",
									capacity));
							add(new SchedulerProperty("maximum-capacity",
									maxCapacity));
						}
					};
					SchedulerQueueRequest request = new SchedulerQueueRequest(
							partitionName, queuePath, queueProperties,
							new ArrayList<Map<String, String>>());
					requests.put(parentPath, request);
				}
			}
			// Requests are appended in HashMap iteration order, not input order.
			schedulerQueueRequests.addAll(requests.values());
		}
		return schedulerQueueRequests;
	}

	/**
	 * Convert SchedulerQueueRequests to partitions and their queues
	 * @return partitions
	 */
	public static List<QueuePartitionEntity> convertToSchedulerPartitionEntity(
			List<SchedulerQueueRequest> requests) {
		Map<String, QueuePartitionEntity> partitionsMap = new HashMap<>();
		for (SchedulerQueueRequest req : requests) {
			String partitionName = req.getPartitionName();
			String queuePath = req.getQueuePath();
			String[] pathBreakdown = queuePath.split("\\.");
			QueueCapacity capacity = new QueueCapacity();
			QueueCapacity maxCapacity = new QueueCapacity();
			// Properties other than capacity and maximum-capacity are ignored, and a missing one
			// leaves an empty QueueCapacity.
			for (SchedulerProperty property : req.getQueueProperties()) {
				if (property.getName().equals("capacity")) {
					String capacityString = (String) property.getValue();
					capacity = new QueueCapacity();
					// A value starting with [ is read as a resource string and anything else as a
					// percentage, matching how the forward conversion chose between the two forms.
					if (capacityString.startsWith("[")) {
						capacity.stringToResource(capacityString);
					} else {
						capacity.setPercentage(capacityString);
					}
				} else if (property.getName().equals("maximum-capacity")) {
					String maxCapacityString = (String) property.getValue();
					if (maxCapacityString.startsWith("[")) {
						maxCapacity.stringToResource(maxCapacityString);
					} else {
						maxCapacity.setPercentage(maxCapacityString);
					}
				}
			}

			// A partition is created the first time its name is seen and then collects queues from
			// every request with that name.
			if (!partitionsMap.containsKey(partitionName)) {
				QueuePartitionEntity partition = new QueuePartitionEntity();
				partition.setName(partitionName);
				partitionsMap.put(partitionName, partition);
			}

			SchedulerQueueEntity queue = new SchedulerQueueEntity();
			// The last dot-separated segment becomes the name; e.g. root.a.b gives b.
			queue.setName(pathBreakdown[pathBreakdown.length - 1]);
			queue.setQueuePath(queuePath);
			queue.setCapacity(capacity);
			queue.setMaxCapacity(maxCapacity);

			partitionsMap.get(partitionName).addToQueues(queue);

			// sibling queues
			for (Map<String, String> sib : req.getSiblingCapacities()) {
				queue = new SchedulerQueueEntity();
				queue.setName(sib.get("queueName"));
				queue.setQueuePath(sib.get("queuePath"));
				QueueCapacity sibCapacity = new QueueCapacity();
				String capacityString = sib
						.get("capacity");
				if (capacityString.startsWith("[")) {
					sibCapacity.stringToResource(capacityString);
				} else {
					sibCapacity.setPercentage(capacityString);
				}
				queue.setCapacity(sibCapacity);
				QueueCapacity sibMaxCapacity = new QueueCapacity();
				String maxCapacityString = sib
						.get("maximum-capacity");
				if (maxCapacityString.startsWith("[")) {
					sibMaxCapacity.stringToResource(maxCapacityString);
				} else {
					sibMaxCapacity.setPercentage(maxCapacityString);
				}
				queue.setMaxCapacity(sibMaxCapacity);

				partitionsMap.get(partitionName).addToQueues(queue);
			}
		}
		// Returns an anonymous ArrayList subclass holding the partitions in HashMap order.
		return new ArrayList<QueuePartitionEntity>() {
			{
				addAll(partitionsMap.values());
			}
		};
	}

	@Override
	public String toString() {
		// Builds JSON-like text by concatenation; values are inserted as they are, and configs
		// appears as its list text inside quotes.
		return "{\"mode\" : \"" + mode + "\", " + "\"displayName\" :\""
				+ this.displayName + "\", " + "\"configName\" : \""
				+ this.configName + "\", " + "\"partitions\" : "
				+ this.partitions + ", " + "\"configs\" : \"" + this.configs
				+ "\", \"isValid\" : " + this.isValid + ", " + "\"message\" : "
				+ "\"" + this.message + "\"" + '}';
	}

}
