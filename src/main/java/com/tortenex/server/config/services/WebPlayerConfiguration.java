/*
 * Turns a parsed configuration tree into typed web player settings, each preset with a default.
 * The top-level constructor looks up the "tortenex.dxp.web" child and passes each named subsection
 * to the matching nested class. Each nested class reads its own keys and passes its current field
 * value as the fallback, so an absent key keeps the default. The nested types have only private
 * constructors, so instances are built through this constructor chain. Setup.Application also
 * rewrites one known helpUrl value and builds localized help links, and SmartAppBanner renders a
 * meta tag. After construction, only DeveloperMode's flag can change, through setEnabled.
 */
package com.tortenex.server.config.services;

import com.tortenex.logging.LogManager;

import java.text.MessageFormat;
import java.util.Locale;

import org.apache.logging.log4j.Logger;

/**
 * Holds the web player settings read from the "tortenex.dxp.web" section. Every section field
 * starts with a default instance, so the getters never return null, whether or not the section was
 * found.
 */
public class WebPlayerConfiguration {
    /**
     * Used only by Setup.Application, to log when a configured helpUrl is replaced.
     */
    private static final Logger s_log = LogManager.getLogger(WebPlayerConfiguration.class);
    
    private UserInterface userInterface = new UserInterface();
    private Setup setup = new Setup();
    private Performance performance = new Performance();
    /**
     * Set to true only when the "tortenex.dxp.web" child exists. Missing subsections below it
     * still count as configured and take their defaults.
     */
    private boolean hasConfiguration = false;

    /**
     * A null config, or one without "tortenex.dxp.web", keeps all defaults. Child sections are
     * passed on even when getChild yields null, and each nested constructor treats a null section
     * as "keep defaults".
     */
    public WebPlayerConfiguration(ParserElement config) {
        if (config != null) {
            ParserElement webConfig = config.getChild("tortenex.dxp.web");
            if (webConfig != null) {
                // Each getChild may return null, and the nested constructor then keeps its
                // defaults. For example, a web section holding only "setup" still yields a default
                // UserInterface and Performance.
                this.userInterface = new UserInterface(webConfig.getChild("userInterface"));
                this.setup = new Setup(webConfig.getChild("setup"));
                this.performance = new Performance(webConfig.getChild("performance"));
                hasConfiguration = true;
            }
        }
    }

    public boolean getIsConfigured() {
        return this.hasConfiguration;
    }

    public UserInterface getUserInterface() {
        return this.userInterface;
    }

    public Setup getSetup() {
        return this.setup;
    }
    public Performance getPerformance() {
        return this.performance;
    }

    /**
     * The parser calls this after construction to overwrite the flag read from the file with the
     * server-wide developer-mode setting.
     */
    public Setup.DeveloperMode getDeveloperMode() {
        return this.getSetup().getDeveloperMode();
    }

    /**
     * Representation of the user interface part of the web configuration. This class is immutable.
     */
    public static final class UserInterface {
        private Pages pages = new Pages();
        private ClosedAnalysis closedAnalysis = new ClosedAnalysis();
        private ErrorPage errorPage = new ErrorPage();
 
        /**
         * Used by the outer field initializer, so every flag below keeps its initial true.
         */
        private UserInterface() {
        }

        private UserInterface(ParserElement config) {
            if (config != null) {
                // The three children are looked up independently; a missing "pages" child does not
                // stop "closedAnalysis" or "errorPage" from being read.
                this.pages = new Pages(config.getChild("pages"));
                this.closedAnalysis = new ClosedAnalysis(config.getChild("closedAnalysis"));
                this.errorPage = new ErrorPage(config.getChild("errorPage"));
            }
        }

        public Pages getPages() {
            return this.pages;
        }

        public ClosedAnalysis getClosedAnalysis() {
            return this.closedAnalysis;
        }

        public ErrorPage getErrorPage() {
            return this.errorPage;
        }

        public static final class ClosedAnalysis {
            /**
             * Boxed Booleans are passed back into getBoolean as fallbacks, so a key absent from
             * the section leaves true in place.
             */
            private Boolean showOpenLibrary = true;
            private Boolean showReopenAnalysis = true;
            private Boolean redirectToLibrary = true;

            private ClosedAnalysis() {
            }

            private ClosedAnalysis(ParserElement config) {
                if (config!= null) {
                    // Worked example: a closedAnalysis section containing only showOpenLibrary set
                    // to false gives showOpenLibrary false, showReopenAnalysis true and
                    // redirectToLibrary true.
                    this.showOpenLibrary = config.getBoolean("showOpenLibrary", this.showOpenLibrary);
                    this.showReopenAnalysis = config.getBoolean("showReopenAnalysis", this.showReopenAnalysis);
                    this.redirectToLibrary = config.getBoolean("redirectToLibrary", this.redirectToLibrary);
                }
            }

            public Boolean isShowOpenLibrary() {
                return this.showOpenLibrary;
            }

            public Boolean isShowReopenAnalysis() {
                return this.showReopenAnalysis;
            }

            public Boolean isRedirectToLibrary() {
                return this.redirectToLibrary;
            }
        }

        /**
         * Reads the same two key names as ClosedAnalysis but from its own "errorPage" section, so
         * the two pages are configured separately.
         */
        public static final class ErrorPage {
            private Boolean showOpenLibrary = true;
            private Boolean showReopenAnalysis = true;

            private ErrorPage() {
            }

            private ErrorPage(ParserElement config) {
                if (config!= null) {
                    this.showOpenLibrary = config.getBoolean("showOpenLibrary", this.showOpenLibrary);
                    this.showReopenAnalysis = config.getBoolean("showReopenAnalysis", this.showReopenAnalysis);
                }
            }

            public Boolean isShowOpenLibrary() {
                return this.showOpenLibrary;
            }

            public Boolean isShowReopenAnalysis() {
                return this.showReopenAnalysis;
            }
        }

        public static final class Pages {

            /**
             * All four flags default to true and are read only from the "pages" child.
             */
            private Boolean showLogout = true;
            private Boolean showAbout = true;
            private Boolean showHelp = true;
            private Boolean showUserName = true;

            private Pages() {
            }

            private Pages(ParserElement config) {
                if (config != null) {
                    this.showLogout = config.getBoolean("showLogout", this.showLogout);
                    this.showAbout = config.getBoolean("showAbout", this.showAbout);
                    this.showHelp = config.getBoolean("showHelp", this.showHelp);
                    this.showUserName = config.getBoolean("showUserName", this.showUserName);
                }
            }

            public Boolean isShowLogout() {
                return this.showLogout;
            }

            public Boolean isShowAbout() {
                return this.showAbout;
            }

            public Boolean isShowHelp() {
                return this.showHelp;
            }

            public Boolean isShowUserName() {
                return this.showUserName;
            }

        }
    }


    public static final class Setup {

        private ErrorReporting errorReporting = new ErrorReporting();
        private Application application = new Application();
        private SmartAppBanner smartAppBanner = new SmartAppBanner();
        private DeveloperMode developerMode = new DeveloperMode();

        private Setup() {
        }

        /**
         * Each of the four children is looked up separately, and a missing one keeps its default
         * instance.
         */
        private Setup(ParserElement config) {
            if (config != null) {
                this.errorReporting = new ErrorReporting(config.getChild("errorReporting"));
                this.application = new Application(config.getChild("application"));
                this.smartAppBanner = new SmartAppBanner(config.getChild("smartAppBanner"));
                this.developerMode = new DeveloperMode(config.getChild("developerMode"));
            }
        }


        public ErrorReporting getErrorReporting() {
            return this.errorReporting;
        }

        public Application getApplication() {
            return this.application;
        }

        public SmartAppBanner getSmartAppBanner() {
            return this.smartAppBanner;
        }

        public DeveloperMode getDeveloperMode() {
            return this.developerMode;
        }

        public static final class DeveloperMode {
            /**
             * False unless the section sets it. When the object is built through the parser, the
             * parser's server flag replaces this value.
             */
            private Boolean enabled = false;

            private DeveloperMode(ParserElement config) {
                if (config!= null) {
                    this.enabled = config.getBoolean("enabled", this.enabled);
                }
            }

            private DeveloperMode() {
            }

            public Boolean getEnabled() {
                return this.enabled;
            }

            /**
             * This is the only mutator in the whole settings tree. Any caller holding the same
             * WebPlayerConfiguration sees the change.
             */
            public void setEnabled(Boolean value) {
                this.enabled = value;
            }
        }

        public static final class ErrorReporting {
            private String emailAddress = "";
            /**
             * Default of 1000, read with getShort, so the configured value must fit the Short type
             * that getShort returns.
             */
            private Short maxMailLength = 1000;

            private ErrorReporting() {
            }

            private ErrorReporting(ParserElement config) {
                if (config!= null) {
                    this.emailAddress = config.getString("emailAddress", this.emailAddress);
                    this.maxMailLength = config.getShort("maxMailLength", this.maxMailLength);
                }
            }

            public String getEmailAddress() {
                return this.emailAddress;
            }

            public Short getMaxMailLength() {
                return this.maxMailLength;
            }
        }

        public static final class Application {
            /**
             * Serves as the fallback helpUrl and as the replacement value in the two substitution
             * branches below.
             */
            public final static String DEFAULT_HELP_URL = "http://help.example/users-guide-7-9/";

            private Boolean redirectToEmptyPageOnSessionEnd = true;
            private String helpUrl = DEFAULT_HELP_URL;
            private Boolean isCloud = false;

            private Application() {
            }

            private Application(ParserElement config) {
                if (config != null) {
                    this.redirectToEmptyPageOnSessionEnd = config.getBoolean("redirectToEmptyPageOnSessionEnd", this.redirectToEmptyPageOnSessionEnd);
                    // The fallback here is the constant rather than the field, though at this
                    // point both hold the same value.
                    this.helpUrl = config.getString("helpUrl", DEFAULT_HELP_URL);
                    // A null fallback tells "absent" apart from "false". Only an explicit true
                    // forces the default URL; false or a missing key keeps the configured helpUrl.
                    Boolean useDefaultHelpUrl = config.getBoolean("useDefaultHelpUrl", null);

                    // This check runs first, so a matching helpUrl becomes the default whatever
                    // useDefaultHelpUrl says.
                    if ("http://help.example/users-guide-7-5/".equals(this.helpUrl)) { // replace old default help url with the new default help url
                        s_log.debug("Previously default helpUrl, replaced with current default url: " + DEFAULT_HELP_URL);
                        this.helpUrl = DEFAULT_HELP_URL;
                    } else if (useDefaultHelpUrl != null && useDefaultHelpUrl) { // always use the default help url
                        this.helpUrl = DEFAULT_HELP_URL;
                    }

                    this.isCloud = config.getBoolean("isCloud", this.isCloud);
                }
            }

            public Boolean getRedirectToEmptyPageOnSessionEnd() {
                return redirectToEmptyPageOnSessionEnd;
            }

            /**
             * Any locale whose language is "en" gets helpUrl unchanged, whatever its country.
             * Other locales get language, a hyphen, country and a slash appended; for example,
             * Locale.GERMANY gives helpUrl followed by "de-DE/".
             */
            public String getHelpUrl(Locale locale) {
                if ("en".equals(locale.getLanguage())) {
                    return this.helpUrl;
                }

                return this.helpUrl + locale.getLanguage() + "-" + locale.getCountry() + "/";
            }

            public Boolean getIsCloud() {
                return isCloud;
            }
        }

        public static final class SmartAppBanner {
            /**
             * MessageFormat pattern: {0} takes the app id and {1} the target URL. It contains no
             * single quotes, so both arguments are inserted without quote handling.
             */
            private static final String IPAD_APP_META_TAG = "<meta name=\"apple-itunes-app\" content=\"app-id={0}, app-argument={1}\">\n";
            private Boolean enabled = true;
            private String appId = "000000000";

            private SmartAppBanner(ParserElement config) {
                if (config!= null) {
                    this.enabled = config.getBoolean("enabled", this.enabled);
                    this.appId = config.getString("appId", this.appId);
                }
            }

            private SmartAppBanner() {
            }

            public Boolean getEnabled() {
                return enabled;
            }

            public String getAppId() {
                return appId;
            }

            public String buildIpadMetaTag(String targetUrl) {
                // A disabled banner yields an empty string, which adds nothing when concatenated
                // into markup.
                if (!getEnabled()) {
                    return "";
                }
                // Worked example: appId "123" and targetUrl "u" give the meta tag with
                // content="app-id=123, app-argument=u", followed by a newline.
                return MessageFormat.format(IPAD_APP_META_TAG, getAppId(), targetUrl);
            }
        }
    }

    public static final class Performance {
        private Application application = new Application();

        private Performance(ParserElement config) {
            if (config != null) {
                // Only the "application" child is read; a null child keeps the default limit.
                this.application = new Application(config.getChild("application"));
            }
        }

        private Performance() {
        }

        public Application getApplication() {
            return application;
        }

        /**
         * WP = WebPlayer
         */
        public static final class Application {
            /**
             * 1 GB. It is used by server as default.
             */
            private static final int DEFAULT_WP_MAX_FILE_SIZE_MB = 1024;
            /**
             * Limit in megabytes, so the default of 1024 corresponds to the 1 GB noted above.
             */
            private Integer maxReceivedMessageSizeMb = DEFAULT_WP_MAX_FILE_SIZE_MB;

            private Application(ParserElement config) {
                if (config != null) {
                    // The fallback is the constant, not the current field, though both start
                    // equal.
                    this.maxReceivedMessageSizeMb = config.getInteger("maxReceivedMessageSizeMb", DEFAULT_WP_MAX_FILE_SIZE_MB);
                }
            }

            private Application() {
            }

            public Integer getMaxReceivedMessageSizeMb() {
                return maxReceivedMessageSizeMb;
            }
        }
    }
}
