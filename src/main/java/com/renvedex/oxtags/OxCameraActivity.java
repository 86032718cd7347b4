/*
 * Public face of the camera activity, which inherits all of its activity behaviour from
 * OxCameraActivityImpl and adds the Bundle keys and message code that a Handler uses to read
 * camera results. setHandler and IsOxCamReady pass their argument unchanged to the static methods
 * of the same name in the implementation class and return what those return. Each
 * OxCAMERA_SESSION, OxCAMERA_LANGUAGE, OxCAMERA_MODEHELPFIRSTFLASCARD and OxCAMERA_NBPHOTOS
 * constant is assigned from a k-prefixed key, so either name yields the same string.
 */
package com.renvedex.oxtags;

import android.content.Context;
import android.os.Handler;

import com.renvedex.oxtags.impl.OxCameraActivityImpl;

public class OxCameraActivity extends OxCameraActivityImpl {

    // COMMON MESSAGES TO/FROM CAMERA ACTIVITY
    public static final short msgCAMERARESULT = 30;

    /**
     * jnioxtags.cbkSearchTagsCallback stores its message code, 99, under this key in each
     * search-tags progress Bundle.
     */
    public static final String kmsg = "msg";                        // key msg
    public static final String ksession = "session";                // key session
    public static final String knbphotos = "nbphotos";              // key number of photos
    public static final String klanguage = "language";              // key language
    public static final String khelpfirstflashcard = "helpfirstflashcard"; // key first flashcard help

    // common value
    public static final String OxCAMERA_SESSION = ksession;
    public static final String OxCAMERA_LANGUAGE = klanguage;
    public static final String OxCAMERA_MODEHELPFIRSTFLASCARD = khelpfirstflashcard;

    public static final String OxCAMERA_NBPHOTOS = knbphotos;

    // camera message keys
    public static final String OxCAMERA_CAMLANGUAGE = "camLanguage";
    public static final String OxCAMERA_CAMPROCESSING = "camProcessing";
    public static final String OxCAMERA_CAMTARGETPAGE = "camTargetPage";
    public static final String OxCAMERA_CAMTARGETMARKER = "camTargetMarker";
    public static final String OxCAMERA_CAMERROR = "camError";
    public static final String OxCAMERA_CAMNODETECTED = "camNoDetected";
    public static final String OxCAMERA_CAMHELPFCGOTOIT = "camHelpFCGotIt";
    public static final String OxCAMERA_CAMHELPFCDONTSHOW = "camHelpFCDontShow";
    public static final String OxCAMERA_CAMNOTSAMETYPE = "camNotSameType";

    /**
     * jnioxtags.cbkSearchTagsCallback sends to the Handler held in
     * OxCameraActivityImpl.g_cbkoxtagsRef, so search progress reaches only the Handler kept there.
     */
    public static void setHandler(Handler cbkoxtags) {
        OxCameraActivityImpl.setHandler(cbkoxtags);
    }

    public static boolean IsOxCamReady(Context ctxt) {
        return (OxCameraActivityImpl.IsOxCamReady(ctxt));
    }
}
