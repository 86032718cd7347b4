/*
 * Public face of session processing, wrapping native version, build and handwriting-dictionary
 * calls from jnioxtags and the session calls of OxThreadProcessImpl. InitOXSession stores the
 * Handler, and progress from processing then reaches it only as Bundle messages carrying the keys
 * and codes defined below. processOXSession and restoreOXSession each create a new
 * OxThreadProcessImpl per call.
 */
package com.renvedex.oxtags;

import android.content.Context;
import android.os.Handler;

import com.renvedex.oxtags.impl.OxThreadProcessImpl;
import com.renvedex.oxtags.impl.jnioxtags;

public class OxThreadProcess {

    public static String versionOXProcess() { return( jnioxtags.versionOXProcess() ); }
    public static String buildOXProcess() { return( jnioxtags.buildOXProcess() ); }
    public static boolean IsWordInHWRDictionnary(String oxprocess_word) {return(jnioxtags.isWordInHWRDictionnary(oxprocess_word));}
    public static int AddWordInHWRDictionnary(String oxprocess_word) { return( jnioxtags.addWordInHWRDictionnary(oxprocess_word) ); }
    public static void CleanHWRDictionnary() { jnioxtags.cleanAllHWRDictionnary(); }

    public static boolean InitOXSession(Context ctxt, Handler cbkoxtags) { return(OxThreadProcessImpl.InitOXSession(ctxt,cbkoxtags)); }
    public static boolean cleanOXSession(Context ctxt) { return(OxThreadProcessImpl.cleanOXSession(ctxt)); }
    public static boolean cleanOneOXSession(short session, Context ctxt) { return(OxThreadProcessImpl.cleanOneOXSession(session, ctxt)); }
    /**
     * Returns true as soon as the background task is queued, not when pages are extracted, and
     * returns false only for a package other than the two accepted ones; results arrive as
     * msgINITPAPER and msgPROCESSPAPER messages.
     */
    public boolean processOXSession(short session,String language, Context ctxt) {
        return((new OxThreadProcessImpl()).processOXSession(session, language, ctxt));
    }
    /**
     * Returns the native restore result when the session's oxfordtags.json exists; otherwise the
     * files in that session's cache folder are deleted and false is returned.
     */
    public boolean restoreOXSession(short session, Context ctxt) { return((new OxThreadProcessImpl()).restoreOXSession(session,ctxt)); }


    // common values
    public static final String ksession = "session";    // key session
    /**
     * Only progress messages carry this key; init messages carry nbdocument instead.
     */
    public static final String kdocIndex = "docIndex";  // key document index
    public static final String kmsg = "msg";            // key msg
    // COMMON MESSAGES FROM PROCESSING THREAD
    public static final short msgINITPAPER = 10;  // start thread
    public static final short msgPROCESSPAPER = 20; // feedback thread

}
