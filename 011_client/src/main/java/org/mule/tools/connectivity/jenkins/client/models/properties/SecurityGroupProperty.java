/*
 * Renders a job property fragment for the job XML assembled by JenkinsConfigBuilder; it declares
 * one group with the given name, and the owner's email is that group's only member.
 */
package org.mule.tools.connectivity.jenkins.client.models.properties;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * A job-local security group whose member is the job's owner.
 */
public class SecurityGroupProperty implements JenkinsProperty {

    private String ownerEmail;
    private String groupName;

    public SecurityGroupProperty(String ownerEmail, String groupName) {
        this.ownerEmail = ownerEmail;
        this.groupName = groupName;
    }

    @Override
    public String getXmlConfig() {
        // Both values are XML-escaped, so a name or email holding &, < or quotes still gives
        // well-formed XML, and Jenkins reads back the original text when it parses the job.
        return "<nectar.plugins.rbac.groups.JobProxyGroupContainer plugin=\"nectar-rbac@4.1\">\n" +
                "    <groups>\n" +
                "        <nectar.plugins.rbac.groups.Group>\n" +
                "            <name>" + StringEscapeUtils.escapeXml10(groupName) + "</name>\n" +
                "            <member>" + StringEscapeUtils.escapeXml10(ownerEmail) + "</member>\n" +
                "        </nectar.plugins.rbac.groups.Group>\n" +
                "    </groups>\n" +
                "</nectar.plugins.rbac.groups.JobProxyGroupContainer>";
    }
}
