package com.wellerix.cpx.server.api.quartz;

import com.wellerix.cpx.server.api.responses.SchedulingRuleConflictResponse;
import com.wellerix.cpx.server.conf.QuartzProperties;

import java.io.IOException;
import java.text.ParseException;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.log4j.Logger;
import org.quartz.CronExpression;
import org.quartz.CronScheduleBuilder;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SchedulerFactory;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.quartz.TriggerKey;
import org.quartz.TriggerUtils;
import org.quartz.impl.StdSchedulerFactory;
import org.quartz.impl.calendar.BaseCalendar;
import org.quartz.impl.matchers.GroupMatcher;
import org.quartz.spi.OperableTrigger;

// Singleton to access Quartz scheduler instance
public class QuartzScheduler {

  private SchedulerFactory schedulerFactory;
  private Scheduler scheduler;
  private static final Logger LOGGER = Logger.getLogger(QuartzScheduler.class.getName());
  private static final String SCHEDULING_RULE_JOB_NAME = "SchedulingRuleJob";
  private static final String SCHEDULING_RULE_GROUP = "SchedulingRule";
  private static String quartzStartupError = "";
  private static String CONFLICT_DATETIME_FORMAT = "EEEE, MMMM d, yyyy h:mma";

  // Define the job detail for Quartz scheduler to use
  private static final JobDetail schedulingRuleJob = JobBuilder
      .newJob(SchedulingRuleJob.class)
      .storeDurably()
      .withIdentity(SCHEDULING_RULE_JOB_NAME, SCHEDULING_RULE_GROUP)
      .build();

  /**
   * Runs once, through LazyHolder. Failures are not rethrown. The scheduler field then stays null,
   * and the message is kept for getQuartzStartupError.
   */
  private QuartzScheduler() {
    try {
      schedulerFactory = new StdSchedulerFactory(getQuartzProperties());
      scheduler = schedulerFactory.getScheduler();

      // Every rule shares this one durable job and differs only by its trigger. It is added with
      // replace set to true so the job exists before any trigger refers to it with forJob.
      scheduler.addJob(schedulingRuleJob, true);

      // Started only after the shared job is registered, so no trigger can fire against a missing
      // job.
      scheduler.start();
    } catch (SchedulerException | IOException e) {
      quartzStartupError = "Failed to initialize Quartz Scheduler. Error: " + e.getMessage();
      LOGGER.error("Failed to initialize Quartz Scheduler");
      LOGGER.error("Error message: " + e.getMessage());
    }
  }

  /**
   * The JVM initializes this nested class on the first getInstance call. Construction is therefore
   * lazy and happens exactly once without explicit locking.
   */
  private static class LazyHolder {
    public static final QuartzScheduler instance = new QuartzScheduler();
  }

  public static QuartzScheduler getInstance() {
    return LazyHolder.instance;
  }

  public String getQuartzStartupError() {
    return quartzStartupError;
  }

  /**
   * Creates an executable scheduled job from provided scheduling rule info
   *
   * @param jobName           Job name, must have unique name
   * @param propertyConfig    Parent property config for this scheduling rule
   * @param runTimeCronSchedule Cron schedule for when the scheduling rule should run
   * @throws SchedulerException Thrown when error occurs while trying to schedule new job
   */
  public void createNewSchedulingRuleJob(String jobName, String propertyConfig, String runTimeCronSchedule, String displayName)
      throws SchedulerException {

    // Only checks for null or empty values. A malformed cron string fails later, inside
    // CronScheduleBuilder.cronSchedule.
    validateParamsForCreatingJob(jobName, propertyConfig, runTimeCronSchedule);

    LOGGER.info("Creating new Scheduling Rule with name: " + displayName + " for propertyConfig: " + propertyConfig
        + " with cronSchedule: " + runTimeCronSchedule);

    // The trigger key is jobName in SCHEDULING_RULE_GROUP, so jobName must be unique among rules.
    // Scheduling a key that already exists is rejected by Quartz. Per-rule values live in the
    // trigger's data map, which SchedulingRuleJob reads back.
    Trigger schedulingRuleTrigger = TriggerBuilder.newTrigger()
        .withIdentity(jobName, SCHEDULING_RULE_GROUP)
        .usingJobData("propertyConfigName", propertyConfig)
        .usingJobData("ruleDisplayName", displayName)
        .startNow()
        .withSchedule(CronScheduleBuilder.cronSchedule(runTimeCronSchedule))
        .forJob(schedulingRuleJob)
        .build();

    scheduler.scheduleJob(schedulingRuleTrigger);

    LOGGER.info("Created new Quartz Job for Scheduling Rule : " + displayName);
  }

  /**
   * Checks if jobs exists with given name
   *
   * @param jobName Job name
   * @return True if job exists, otherwise false
   * @throws SchedulerException Thrown when error occurs while trying to preform check
   */
  public boolean schedulingRuleJobExists(String jobName) throws SchedulerException {
    LOGGER.info("Checking if scheduling rule job exists for '" + jobName + "'");
    // Checks the trigger key, not a job key, because each rule exists only as a trigger on the
    // shared job.
    return scheduler.checkExists(new TriggerKey(jobName, SCHEDULING_RULE_GROUP));
  }

  /**
   * Disable a given scheduling rule
   *
   * @param jobName Job name
   * @throws SchedulerException Thrown when error occurs while trying to disable scheduling rule
   */
  public void disableSchedulingRule(String jobName) throws SchedulerException {
    LOGGER.info("Unscheduling job '" + jobName + "'");
    // Removes only this rule's trigger. The durable shared job stays in place for the other rules.
    scheduler.unscheduleJob(new TriggerKey(jobName, SCHEDULING_RULE_GROUP));
  }

  /**
   * Updates properties for existing scheduling rule job
   *
   * @param jobName             Job name
   * @param propertyConfig      Property config
   * @param runTimeCronSchedule Schedule
   * @throws SchedulerException Thrown when error occurs while trying to update scheduling rule
   */
  public void updateSchedulingRuleJob(String jobName, String propertyConfig, String runTimeCronSchedule, String displayName)
      throws SchedulerException {
    LOGGER.info("Updating Quartz Job for scheduling rule '" + displayName + "'");

    // Have to reschedule the trigger in order to reload the trigger details
    TriggerKey triggerKey = new TriggerKey(jobName, SCHEDULING_RULE_GROUP);
    // The replacement must keep the same key. rescheduleJob schedules nothing and returns null if
    // no trigger with that key exists.
    Trigger updatedRuleTrigger = TriggerBuilder.newTrigger()
        .withIdentity(jobName, SCHEDULING_RULE_GROUP)
        .usingJobData("propertyConfigName", propertyConfig)
        .usingJobData("ruleDisplayName", displayName)
        .withSchedule(CronScheduleBuilder.cronSchedule(runTimeCronSchedule))
        .forJob(schedulingRuleJob)
        .startNow()
        .build();

    scheduler.rescheduleJob(triggerKey, updatedRuleTrigger);

    LOGGER.info("Updated Quartz Job for Scheduling Rule : " + jobName);
  }

  /**
   * Returns the scheduling conflicts between the given scheduling rule and other active rules for the
   * requested time frame
   *
   * @param jobName Scheduling rule job name
   * @param startDate Start date for time frame to start the search for conflicts
   * @param endDate End date for time frame to end the search for conflicts
   * @return The scheduling conflicts, one entry per conflicting rule
   * @throws SchedulerException Thrown when error occurs attempting to get scheduling conflicts
   */
  public List<SchedulingRuleConflictResponse> getSchedulingConflict(String jobName, Date startDate, Date endDate, Map<String, String> ruleNameMap) throws SchedulerException {
    LOGGER.info("Getting scheduling conflicts for '" + jobName + "' for time frame '" + startDate.toString() + "' to '" + endDate.toString() + "'.");

    List<SchedulingRuleConflictResponse> conflicts = new ArrayList<>();

    // Compute the trigger times for the requested time frame for the job to check for conflicts
    TriggerKey jobConflictTriggerKey = new TriggerKey(jobName, SCHEDULING_RULE_GROUP);
    // jobName must name an existing trigger in SCHEDULING_RULE_GROUP.
    Trigger jobConflictTrigger = scheduler.getTrigger(jobConflictTriggerKey);

    // A BaseCalendar with no exclusions counts every fire time. The cast works for triggers built
    // by TriggerBuilder.
    List<Date> executionTimes = TriggerUtils
        .computeFireTimesBetween((OperableTrigger) jobConflictTrigger, new BaseCalendar(), startDate, endDate);

    // If execution times computed then check against all other existing scheduling jobs
    if (executionTimes != null && executionTimes.size() > 0) {
      // anyGroup compares against triggers from every group, not just SCHEDULING_RULE_GROUP.
      Set<TriggerKey> triggerList = scheduler.getTriggerKeys(GroupMatcher.anyGroup());

      for (TriggerKey key : triggerList) {

        // Do not compare the test job
        if (key.getName().equals(jobName)) {
          continue;
        }

        Trigger otherJobTrigger = scheduler.getTrigger(key);

        Collection<Date> timeList = TriggerUtils
            .computeFireTimesBetween((OperableTrigger) otherJobTrigger, new BaseCalendar(), startDate, endDate);

        // A conflict means identical fire instants, because Date equality compares milliseconds.
        // For example, a daily 02:00 rule and a Monday 02:00 rule collide on Mondays over a week,
        // but 02:00 and 02:01 never collide.
        Collection<Date> timeConflicts = new ArrayList<>();
        timeConflicts.addAll(executionTimes);
        timeConflicts.retainAll(timeList);

        // If no conflicts found, continue to next trigger
        if (timeConflicts.size() <= 0) {
          continue;
        }

        List<String> conflictTimes = new ArrayList<>();

        // Conflict found
        for (Date d : timeConflicts) {
          // Formatted in the server's default time zone, with a 12-hour clock and AM/PM directly
          // after the minutes.
          LocalDateTime dt = LocalDateTime.ofInstant(d.toInstant(), ZoneId.systemDefault());
          String dtString = dt.format(DateTimeFormatter.ofPattern(CONFLICT_DATETIME_FORMAT));

          conflictTimes.add(dtString);
        }

        // A trigger name missing from ruleNameMap gives a null display name.
        conflicts.add(new SchedulingRuleConflictResponse(key.getName(), ruleNameMap.get(key.getName()), conflictTimes));
      }
    }

    return conflicts;
  }


  /**
   * Checks if there are any scheduling conflicts between the given scheduling rule and other active rules for the
   * requested time frame
   *
   * @param jobName Scheduling rule job name
   * @param startDate Start date for time frame to start the search for conflicts
   * @param endDate End date for time frame to end the search for conflicts
   * @return True if conflicts were found between the given rule and other scheduling rules, otherwise false
   * @throws SchedulerException Thrown when error occurs attempting to check for scheduling conflicts
   */
  public boolean hasSchedulingConflicts(String jobName, Date startDate, Date endDate) throws SchedulerException {
    LOGGER.info("Checking scheduling conflicts for '" + jobName + "'.");

    // Compute the trigger times for the requested time frame for the job to check for conflicts
    TriggerKey jobConflictTriggerKey = new TriggerKey(jobName, SCHEDULING_RULE_GROUP);
    Trigger jobConflictTrigger = scheduler.getTrigger(jobConflictTriggerKey);

    // Same comparison as getSchedulingConflict, but it stops at the first other trigger sharing a
    // fire time.
    List<Date> executionTimes = TriggerUtils
        .computeFireTimesBetween((OperableTrigger) jobConflictTrigger, new BaseCalendar(), startDate, endDate);

    // If execution times computed then check against all other existing scheduling jobs
    if (executionTimes != null && executionTimes.size() > 0) {
      Set<TriggerKey> triggerList = scheduler.getTriggerKeys(GroupMatcher.anyGroup());

      for (TriggerKey key : triggerList) {

        // Do not compare the test rule
        if (key.getName().equals(jobName)) {
          continue;
        }

        Trigger otherJobTrigger = scheduler.getTrigger(key);

        Collection<Date> timeList = TriggerUtils
            .computeFireTimesBetween((OperableTrigger) otherJobTrigger, new BaseCalendar(), startDate, endDate);

        Collection<Date> timeConflicts = new ArrayList<>();
        timeConflicts.addAll(executionTimes);
        timeConflicts.retainAll(timeList);

        if (timeConflicts.size() > 0) {
          LOGGER.info("Conflict found with " + key.getName());
          return true;
        }
      }
    }

    return false;
  }

  /**
   * Validates that a provided cron expression string is a valid cron expression
   *
   * @param cronSchedule Cron expression string
   * @throws ParseException If provided string is null, empty, or is not a cron expression
   */
  public void validateCronExpression(String cronSchedule) throws ParseException {
    // Throws ParseException for a malformed expression rather than returning a flag.
    CronExpression.validateExpression(cronSchedule);
  }

  /**
   * Validates the parameters required for creating a job
   *
   * @param jobName             Job name
   * @param propertyConfig      Property config option
   * @param runTimeCronSchedule Schedule for when job to run
   * @throws SchedulerException Thrown when any required parameter is not provided
   */
  private void validateParamsForCreatingJob(String jobName, String propertyConfig, String runTimeCronSchedule)
      throws SchedulerException {

    if (jobName == null || jobName.isEmpty()) {
      LOGGER.error("Job Name required for creating new scheduling rule is null or empty.");
      throw new SchedulerException("Job Name required for creating new scheduling rule is null or empty.");
    }
    if (propertyConfig == null || propertyConfig.isEmpty()) {
      LOGGER.error("propertyConfig required for creating new scheduling rule is null or empty.");
      throw new SchedulerException("propertyConfig required for creating new scheduling rule is null or empty.");
    }
    if (runTimeCronSchedule == null || runTimeCronSchedule.isEmpty()) {
      LOGGER.error("Cron Schedule required for creating new scheduling rule is null or empty.");
      throw new SchedulerException("Cron Schedule required for creating new scheduling rule is null or empty.");
    }
  }

  /**
   * Gets Quartz properties for this Quartz Scheduler instance
   *
   * @return Properties object containing Quartz properties
   */
  private Properties getQuartzProperties() throws IOException {
    Properties quartzProperties = new Properties();
    quartzProperties.put("org.quartz.scheduler.instanceName", "Serialized Scheduler");
    // A single worker thread means at most one rule job executes at any moment. Other due triggers
    // wait for it.
    quartzProperties.put("org.quartz.threadPool.threadCount", "1");
    quartzProperties.put("org.quartz.threadPool.class", "org.quartz.simpl.SimpleThreadPool");
    // Triggers are held in memory only, so nothing scheduled here survives a restart.
    quartzProperties.put("org.quartz.jobStore.class", "org.quartz.simpl.RAMJobStore");
    quartzProperties.put("org.quartz.scheduler.skipUpdateCheck", "true");

    QuartzProperties quartzProps = new QuartzProperties();

    Map<String, String> quartzPropertiesExt = quartzProps.getQuartzProperties();
    if (quartzPropertiesExt != null) {
      LOGGER.info("Applying the externally supplied quartz properties.");
      LOGGER.info("Externally supplied quartz properties are logged below.");
      quartzPropertiesExt.forEach((k, v) -> LOGGER.info(k + ": " + v));
      // Applied after the defaults, so an external entry with the same key overrides them.
      quartzPropertiesExt.forEach((k, v) -> quartzProperties.put(k, v));
    }

    return quartzProperties;
  }

  /**
   * Gets the number of currently scheduled rules
   *
   * @return Number of scheduled rules
   * @throws SchedulerException Thrown when error occurs getting number of rules from scheduler
   */
  public int getNumTriggersScheduled() throws SchedulerException {
    // Counts triggers in every group, not only scheduling rules.
    return scheduler.getTriggerKeys(GroupMatcher.anyGroup()).size();
  }
}
