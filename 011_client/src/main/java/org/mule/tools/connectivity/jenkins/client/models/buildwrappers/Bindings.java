/*
 * Groups several build wrappers into one credentials-binding wrapper element: each child renders
 * its own XML, and the results are joined with spaces inside a bindings element, which is left
 * empty when no bindings are given.
 */
package org.mule.tools.connectivity.jenkins.client.models.buildwrappers;

import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

public class Bindings implements BuildWrapper {

    private ImmutableList<BuildWrapper> bindings;

    /**
     * Copies the arguments into an immutable list; Guava rejects a null array or a null element
     * with NullPointerException.
     */
    public Bindings(BuildWrapper... bindings) {
        this.bindings = ImmutableList.copyOf(bindings);
    }

    @Override
    public String getXmlConfig() {
        final String bindingsXml = Joiner.on(" ").join(Iterables.transform(bindings,
                                                                 binding -> binding.getXmlConfig()));

        return "<org.jenkinsci.plugins.credentialsbinding.impl.SecretBuildWrapper plugin=\"credentials-binding@1.3\">" +
               "  <bindings>" + bindingsXml + "  </bindings>" +
               "</org.jenkinsci.plugins.credentialsbinding.impl.SecretBuildWrapper>";

    }
}
