/*
 * Publisher that emails build results to a recipient list, or renders nothing when no recipients
 * are set.
 */
package org.mule.tools.connectivity.jenkins.client.models.publishers;

public class Mailer implements JenkinsPublisher {

    String mails;

    public Mailer() {}

    public Mailer(String mails) {
        this.mails = mails;
    }

    public String getMails() {
        return mails;
    }

    public void setMails(String mails) {
        this.mails = mails;
    }

    @Override
    public String getXmlConfig() {

        // A null list, as left by the no-argument constructor, yields an empty string and no
        // element; an empty but non-null string still emits the element with blank recipients.
        return (mails != null) ? (
                "    <hudson.tasks.Mailer plugin=\"mailer@1.10\">\n" +
                "      <recipients>" + mails + "</recipients>\n" +
                "      <dontNotifyEveryUnstableBuild>false</dontNotifyEveryUnstableBuild>\n" +
                "      <sendToIndividuals>false</sendToIndividuals>\n" +
                "    </hudson.tasks.Mailer>\n"
        ) : "";
    }
}
