/*
 * Pairs a license name with the names of its excluded functions, as a JAXB-bound type for the
 * license web service. It implements KeyValuePair, which lets a generic key-value collection build
 * these pairs from a map through the no-argument constructor and the setters.
 */
package com.tortenex.ws.licenses;

import com.tortenex.util.KeyValuePair;
import com.tortenex.util.Robustness;

import java.util.List;

import javax.xml.bind.annotation.XmlType;

@XmlType(name = "LicenseKeyValuePair", namespace = "http://tortenex.tibco.com/ws/2008/11/licenses.xsd")
public class LicenseKeyValuePair implements KeyValuePair<String, List<String>> {

    private String licenseName;
    private List<String> excludedFunctions;

    /**
     * JAXB binding needs a no-argument constructor. It leaves both fields null until the setters
     * run.
     */
    public LicenseKeyValuePair() {}

    /**
     * Only this constructor rejects nulls. The setters accept them, and the list is kept by
     * reference.
     */
    public LicenseKeyValuePair(String licenseName, List<String> excludedFunctions) {
        Robustness.validateArgumentNotNull("licenseName", licenseName);
        Robustness.validateArgumentNotNull("excludedFunctions", excludedFunctions);

        this.licenseName = licenseName;
        this.excludedFunctions = excludedFunctions;
    }

    @Override
    public String getKey() {
        return licenseName;
    }

    @Override
    public List<String> getValue() {
        return excludedFunctions;
    }

    @Override
    public void setKey(String key) {
        this.licenseName = key;
    }

    @Override
    public void setValue(List<String> value) {
        this.excludedFunctions = value;
    }

}
