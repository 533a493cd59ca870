// Stand-in for androidx.fragment.app.Fragment, which no registry here serves: the platform fragment does the work.
package androidx.fragment.app;

/**
 * Unlike the real androidx Fragment, this stub extends the platform android.app.Fragment.
 */
public class Fragment extends android.app.Fragment {}
