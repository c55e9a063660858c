/*
 * Decides which server-side features the client may use. Each Feature constant holds an RxJava
 * Predicate over a SystemInformationModel, built from the version predicates here. isSupported
 * combines that test with the branding check from Customization. An instance wraps one model,
 * taken either from the stored system information JSON or from a given model. A sapi version equal
 * to the marker string "SAPI_VERSION_UNKNOWN" makes the version predicates and getSapiVersion
 * throw UnknownSapiVersionException instead of answering.
 */
package com.gallavio.client.controller;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.configuration.SystemInformationModel;
import com.gallavio.client.customization.Customization;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.util.Version;

import io.reactivex.functions.Predicate;

public class ServerCaps {

    /**
     * Combines predicates with logical OR. It returns true at the first predicate that passes, and
     * false when none do, including when no predicates are given. An exception thrown by a
     * predicate, such as UnknownSapiVersionException, is not caught and ends the loop.
     */
    private static Predicate<SystemInformationModel> any(final Predicate... predicates) {
        return systemInformationModel -> {
            for (Predicate predicate : predicates) {
                if (predicate.test(systemInformationModel)) return true;
            }
            return false;
        };
    }

    private static Predicate<SystemInformationModel> atLeastLessThen(final Version versionMin, final Version versionMax) {
        // Tests the half-open range [versionMin, versionMax). Because of &&, lessThan is only
        // evaluated when atLeast has passed.
        return systemInformationModel -> atLeast(versionMin).test(systemInformationModel) && lessThan(versionMax).test(systemInformationModel);
    }

    /**
     * Parses the model's sapi version on every test and compares it with the bound. A version
     * comparing equal passes (compareTo >= 0), so atLeast(13.0.0) accepts a server reporting
     * 13.0.0.
     */
    public static Predicate<SystemInformationModel> atLeast(Version version) {
        return systemInformationModel -> {
            String client_sapi_version = systemInformationModel.getSapiVersion();
            if (client_sapi_version.equals("SAPI_VERSION_UNKNOWN")) {
                throw new UnknownSapiVersionException("Unknown sapi version in current configuration");
            }
            Version configurationVersion = new Version(client_sapi_version);
            return configurationVersion.compareTo(version) >= 0;
        };
    }

    /**
     * Strict counterpart of atLeast: a version comparing equal to the bound fails.
     */
    public static Predicate<SystemInformationModel> lessThan(Version version) {
        return systemInformationModel -> {
            String client_sapi_version = systemInformationModel.getSapiVersion();
            if (client_sapi_version.equals("SAPI_VERSION_UNKNOWN")) {
                throw new UnknownSapiVersionException("Unknown sapi version in current configuration");
            }
            Version configurationVersion = new Version(client_sapi_version);
            return configurationVersion.compareTo(version) < 0;
        };

    }

    /**
     * Unlike the version predicates, this one ignores the sapi version and passes when the model's
     * feature list contains the key.
     */
    public static Predicate<SystemInformationModel> featureFromServer(String featureKey) {
        return systemInformationModel -> {
            return systemInformationModel.getFeatures().contains(featureKey);
        };
    }

    private final Customization customization;
    private final SystemInformationModel systemInformationModel;

    private ServerCaps(SystemInformationModel systemInformationModel, Customization customization) {
        this.systemInformationModel = systemInformationModel;
        this.customization = customization;
    }

    /**
     * If the stored JSON is missing or cannot be parsed, the failure is not reported to the
     * caller. The model is built from the empty JSONObject created first instead.
     */
    public static ServerCaps from(Configuration configuration) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject = new JSONObject(configuration.getSystemInformationJson());
        } catch (Exception ignore) {
        }
        return from(SystemInformationModel.fromJSON(jsonObject));
    }

    public static ServerCaps from(SystemInformationModel systemInformationModel) {
        return new ServerCaps(systemInformationModel, Controller.getInstance().getCustomization());
    }

    /**
     * Supported means the feature's predicate passes and branding enables the feature.
     * UnknownSapiVersionException is rethrown so callers can tell an unknown version from an
     * unsupported feature. Any other exception, from the predicate or from the branding lookup,
     * yields false.
     */
    public boolean isSupported(final Feature feature) throws UnknownSapiVersionException {
        boolean isSupported = false;
        try {
            boolean featuresNotAlreadySet = feature.predicate.test(systemInformationModel);
            boolean featureEnabledInsideBranding = customization.isFeatureEnabledInsideBranding(feature);
            isSupported = featuresNotAlreadySet && featureEnabledInsideBranding;
        } catch (UnknownSapiVersionException e) {
            throw e;
        } catch (Exception ignore) {
        }
        return isSupported;
    }

    public Version getSapiVersion() throws UnknownSapiVersionException {
        String configuration_sapi_version = systemInformationModel.getSapiVersion();
        if (configuration_sapi_version.equals("SAPI_VERSION_UNKNOWN")) {
            throw new UnknownSapiVersionException("Unknown sapi version in current configuration");
        }
        return new Version(configuration_sapi_version);
    }

    /**
     * Each constant pairs a feature with the server condition that enables it. ServerCapsHandler
     * iterates Feature.values(), so every added constant takes part in its new-feature comparison.
     */
    public enum Feature {

        FOLDER_SYNC(ServerCaps.atLeast(new Version("13.0.0"))),
        TRASH(ServerCaps.atLeast(new Version("13.1.0"))),
        FAMILY_WALL(ServerCaps.atLeast(new Version("14.5.0"))),
        XCLOUD(ServerCaps.atLeast(new Version("15.0.0"))),
        COLLABORATIVE_LABEL(ServerCaps.atLeast(new Version("19.0.0"))),
        WEB_INVITATION_TO_RATE(ServerCaps.atLeast(new Version("19.0.0"))),
        PIC_OF_THE_DAY(ServerCaps.atLeast(new Version("19.5.0"))),
        PASSWORD_VALIDATION_IN_EDIT_PROFILE(ServerCaps.atLeast(new Version("20.0.0"))),
        BLOGPOST(ServerCaps.atLeast(new Version("20.1.1"))),
        LABEL_COUNT(ServerCaps.atLeast(new Version("19.0.0"))),
        FAMILY_VIA_A2A_INVITATION(ServerCaps.atLeast(new Version("20.1.1"))),
        UPLOADED_FIELD_ON_SERVER(ServerCaps.atLeast(new Version("21.5"))),
        // supported in [20.0.1.12, 21) and from 22.0.0.3 on
        PURCHASE_UPON_SIGNUP(ServerCaps.any(ServerCaps.atLeastLessThen(new Version("20.0.1.12"), new Version("21")), ServerCaps.atLeast(new Version("22.0.0.3")))),
        GET_VALIDATION_STATUS_API(ServerCaps.atLeast(new Version("20.0.0")));

        private final Predicate<SystemInformationModel> predicate;

        Feature(Predicate<SystemInformationModel> predicate) {
            this.predicate = predicate;
        }
    }
}
