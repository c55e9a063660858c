/*
 * Builds the face-recognition Feature for servers that keep face consent in server properties. Two
 * property keys are read through a PropertiesHandler, and their presence becomes a
 * FaceFeatureInfo, which is stored in the configuration. That info maps to a Feature whose status
 * also depends on whether the gallery has face labels and how many items it holds. getFaceFeature
 * emits the configuration's stored info before a fresh read, while fetch only does the fresh read.
 */
package com.gallavio.dal;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.EnableFaceNotifier;
import com.gallavio.client.controller.PropertiesHandler;
import com.gallavio.client.refreshable.RefreshablePluginManager;
import com.gallavio.client.source.Labels;
import com.gallavio.sapi.models.features.Feature;
import com.gallavio.util.JsonParserImpl;
import com.gallavio.util.Log;

import io.reactivex.Maybe;
import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

/**
 * The FaceFeatureRepository is the repository for the face feature information present in properties or preferences.
 */
public class FaceFeatureRepository {

    private String TAG_LOG = FaceFeatureRepository.class.getSimpleName();

    /**
     * Only the presence of these keys in the response is checked, never their values, so an enable
     * key holding any value counts as consent.
     */
    static final String FACE_RECOGNITION_ENABLED = "face-recognition.enable";
    static final String FACE_RECOGNITION_TIMESTAMP = "face-recognition.enable-date";


    /**
     * Created lazily by getInstance and reused afterwards.
     */
    private static FaceFeatureRepository instance = null;
    private PropertiesHandler propertiesHandler;

    private FaceFeatureRepository() {
        setPropertiesHandler(new PropertiesHandler(Controller.getInstance()));
    }

    public static FaceFeatureRepository getInstance() {
        if (instance == null) {
            instance = new FaceFeatureRepository();
        }
        return instance;
    }

    /**
     * The request runs at subscription. A null map gives an empty Maybe, and any error is
     * swallowed by onErrorComplete into an empty Maybe. A result is persisted before it is
     * emitted; for example, a response with only the enable-date key gives displayedQuestion true
     * and consent false.
     */
    private Maybe<FaceFeatureInfo> getFaceFeatureInfoFromProperties() {
        Vector properties = new Vector();

        properties.add(FACE_RECOGNITION_ENABLED);
        properties.add(FACE_RECOGNITION_TIMESTAMP);

        return Maybe
                .fromCallable(() -> {
                    HashMap<String, String> resolvedproperties = propertiesHandler.getProperties(properties);
                    if (resolvedproperties == null) {
                        return null;
                    }
                    return new FaceFeatureInfo()
                            .withIsDisplayedQuestion(resolvedproperties.containsKey(FACE_RECOGNITION_TIMESTAMP))
                            .withFaceConsentBeenGiven(resolvedproperties.containsKey(FACE_RECOGNITION_ENABLED));
                })
                .doOnSuccess(faceFeatureInfo -> {
                    persist(faceFeatureInfo);
                })
                .onErrorComplete();
    }

    /**
     * Clears the info stored in the configuration, so getFaceFeatureInfo then relies only on a
     * fresh properties read.
     */
    public void reset() {
        Controller.getInstance().getConfiguration().setFaceFeatureInfo(null);
    }

    void persist(FaceFeatureInfo faceFeatureInfo) {
        Log.debug(TAG_LOG, "saving facefeature info" + faceFeatureInfo);
        Controller.getInstance().getConfiguration().setFaceFeatureInfo(faceFeatureInfo);
    }

    void setPropertiesHandler(PropertiesHandler propertiesHandler) {
        this.propertiesHandler = propertiesHandler;
    }

    @Deprecated
    Observable<FaceFeatureInfo> getFaceFeatureInfo() {
        // The configuration's stored info comes first, then after it completes the freshly read
        // one, so subscribers can get up to two values, older then newer.
        return Controller.getInstance().getConfiguration()
                .getFaceFeatureInfo()
                .observeOn(Schedulers.io())
                .concatWith(getFaceFeatureInfoFromProperties())
                .toObservable();
    }

    /**
     * Get feature status of the FaceFeature
     * @return a decorator for the FaceFeature
     */
    public Observable<Feature> getFaceFeature() {
        return getFaceFeatureInfo()
                .map(faceFeatureInfo -> toProductFeature(faceFeatureInfo))
                    .doOnNext(feature -> {
                        Log.debug(TAG_LOG, "returning face feature " + JsonParserImpl
                                .getNewInstance()
                                .toJson(feature));
                    });

    }

    /**
     * With consent, the status is ACTIVE if the gallery has face labels, else ACTIVATING. Without
     * consent it is ACTIVATABLE if the question was shown or the gallery holds at least 100 items,
     * otherwise NOTACTIVATABLE. For example, no consent, question never shown and 40 items gives
     * NOTACTIVATABLE. The ternaries only call hasFaces or canBeEnabled when their branch is
     * reached.
     */
    private Feature toProductFeature(FaceFeatureInfo faceFeatureInfo) {
        Feature feature = new Feature();
        feature.setName("facerecognition");
        feature.setPackages(new ArrayList<>());
        feature.setStatus(faceFeatureInfo.isFaceConsentBeenGiven() ?
                (hasFaces() ? Feature.Status.ACTIVE: Feature.Status.ACTIVATING) :
                    (faceFeatureInfo.isDisplayedQuestion() ? Feature.Status.ACTIVATABLE: (canBeEnabled() ? Feature.Status.ACTIVATABLE: Feature.Status.NOTACTIVATABLE)));
        return feature;

    }

    protected boolean canBeEnabled()  {
        // Exactly 100 items already passes.
        return new EnableFaceNotifier(Controller.getInstance()).computeGalleryItemsCount() >= 100;
    }

    protected boolean hasFaces() {
        return Controller.getInstance().getRefreshablePluginManager()
                .getSourcePlugin(RefreshablePluginManager.GALLERY_ID)
                .hasLabelsWithOrigin(Labels.Origin.FACE);
    }

    /**
     * Skips the stored configuration value; activateFaceFeature calls it after writing the enable
     * property, and it emits nothing if the read fails or returns null.
     */
    public Maybe<Feature> fetch() {
        return getFaceFeatureInfoFromProperties()
                .map(faceFeatureInfo -> toProductFeature(faceFeatureInfo));
    }

    /**
     * Two flags recording which property keys were present, both false by default; the with...
     * methods return this for chaining, and toString renders JSON for the log lines.
     */
    @Deprecated
    public static class FaceFeatureInfo {
        private boolean displayedQuestion= false;
        private boolean faceConsentBeenGiven = false;


        public FaceFeatureInfo withIsDisplayedQuestion(boolean isDisplayedQuestion) {
            setDisplayedQuestion(isDisplayedQuestion);
            return this;
        }

        public void setDisplayedQuestion(boolean displayedQuestion) {
            this.displayedQuestion = displayedQuestion;
        }

        public boolean isDisplayedQuestion() {
            return displayedQuestion;
        }

        public void setFaceConsentBeenGiven(boolean faceConsentBeenGiven) {
            this.faceConsentBeenGiven = faceConsentBeenGiven;
        }

        public FaceFeatureInfo withFaceConsentBeenGiven(boolean faceConsentBeenGiven) {
            this.setFaceConsentBeenGiven(faceConsentBeenGiven);
            return this;

        }

        public boolean isFaceConsentBeenGiven() {
            return faceConsentBeenGiven;
        }

        @Override
        public String toString() {
            return JsonParserImpl.getNewInstance().toJson(this).toString();
        }
    }
}
