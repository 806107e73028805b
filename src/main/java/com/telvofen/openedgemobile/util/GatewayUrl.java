/*
 * Holds fixed gateway endpoints for each environment: production, test, development, cert, QA and
 * G2. Each constant carries one URL string, which toString returns. When the gateway.url system
 * property is set, toString swaps in that value for the scheme, host and port. Rsa picks a
 * transaction entry by environment name, and XmlGateway posts to whatever toString returns.
 */
package com.telvofen.openedgemobile.util;

enum GatewayUrl {

    //Production URLs
    EDGE_TRANSACTION_PRODUCTION_URL ("https://prod.gatehost.example/webgate.dll"),
    EDGE_REPORT_PRODUCTION_URL      ("https://prod.gatehost.example:29716/webgate.dll"),
    EDGE_PHONE_HOME_PRODUCTION_URL  ("https://www.updates-host.example/upgrade/Upgrader.aspx"),
    //Test URLs
    EDGE_TRANSACTION_TEST_URL       ("https://test.gatehost.example/webgate.dll"),
    EDGE_REPORT_TEST_URL            ("https://test.gatehost.example:28716/webgate.dll"),
    EDGE_PHONE_HOME_TEST_URL        ("http://app01.dev.corp-host.example:44401/Upgrader.aspx"),
    //Development
    EDGE_TRANSACTION_DEVELOPMENT_URL ("https://cpe01.dev.corp-host.example:443/webgate.dll"),
    EDGE_REPORT_DEVELOPMENT_URL      ("https://cpe01.dev.corp-host.example:444/webgate.dll"),

    //Cert URL
    EDGE_TRANSACTION_CERT_URL ("https://cpe01.dev.corp-host.example:25106/webgate.dll"),
    EDGE_REPORT_CERT_URL      ("https://cpe01.dev.corp-host.example:25116/webgate.dll"),

    //QA
    EDGE_TRANSACTION_QA_URL ("https://cpe01.qa.corp-host.example:28706/webgate.dll"),
    EDGE_REPORT_QA_URL      ("https://cpe01.qa.corp-host.example:28716/webgate.dll"),

    //G2
    EDGE_TRANSACTION_G2_URL ("https://general.pqa.corp-host.example:443/webgate.dll"),
    EDGE_REPORT_G2_URL      ("https://cpe01.dev.corp-host.example:25116/webgate.dll"),

    EDGE_PHONE_HOME_DEVELOPMENT_URL  ("http://app01.dev.corp-host.example:44401/Upgrader.aspx")
    ;




    private String url;


    GatewayUrl(String url) {
        this.url = url;
    }


    @Override
    public String toString() {
        // The gateway.url setting replaces scheme, host and port; the path stays.
        if (System.getProperty("gateway.url") != null)
            return url.replaceFirst("^https?://[^/]+", System.getProperty("gateway.url"));
        return url;
    }
}
