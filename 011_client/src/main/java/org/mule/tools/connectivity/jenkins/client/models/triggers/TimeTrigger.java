/*
 * Renders a timer trigger fragment whose spec element holds the cron expression given to the
 * constructor.
 */
package org.mule.tools.connectivity.jenkins.client.models.triggers;

public class TimeTrigger implements JenkinsTrigger {

    /**
     * Package-visible, and inserted unescaped into spec.
     */
    String cronExpression;

    public TimeTrigger(String cronExpression) {
        this.cronExpression = cronExpression;
    }

    @Override
    public String getXmlConfig() {
        return "    <hudson.triggers.TimerTrigger>\n" +
                "      <spec>" + cronExpression + "</spec>\n" +
                "    </hudson.triggers.TimerTrigger>";
    }
}
