/*
 * Quartz job that reads the property config name and rule display name from the firing trigger and
 * hands both to the scheduling rule repository, which runs the rule for that config.
 * QuartzScheduler puts both values on each trigger under these same keys.
 */
package com.wellerix.cpx.server.api.quartz;

import com.wellerix.cpx.server.api.repositories.SchedulingRuleRepository;

import org.apache.log4j.Logger;
import org.quartz.Job;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

//Job the quartz scheduler will run, delegates to SchedulingRuleRepository
public class SchedulingRuleJob implements Job {

  private static final Logger LOGGER = Logger.getLogger(SchedulingRuleJob.class.getName());

  private static final String PROPERTY_CONFIG_KEY = "propertyConfigName";
  private static final String RULE_DISPLAY_NAME = "ruleDisplayName";

  private static SchedulingRuleRepository repository = SchedulingRuleRepository.getInstance();

  @Override
  public void execute(JobExecutionContext jobExecutionContext) throws JobExecutionException {
    // The merged map lays trigger data over job detail data; the shared job detail carries none,
    // so both values come from the trigger.
    JobDataMap dataMap = jobExecutionContext.getMergedJobDataMap();
    String propertyConfig = dataMap.getString(PROPERTY_CONFIG_KEY);
    String ruleDisplayName = dataMap.getString(RULE_DISPLAY_NAME);

    LOGGER.info("Executing job named: " + ruleDisplayName + " for propertyConfig with name: " + propertyConfig);

    // Run the scheduling rule for the given property config
    repository.executeSchedulingRule(ruleDisplayName, propertyConfig);
  }
}
