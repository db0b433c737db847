/*
 * Provides a static entry point that forwards every public call to one shared client object held
 * in a static field. The field starts as a fallback client whose methods do nothing and return 0,
 * false or null, so calls made before startSession are harmless. startSession builds the real
 * client by reflection from the configured class, and falls back again if that fails. Internal
 * members (the abstract internal interface and the key-guarded accessors) let classes holding a
 * key type reach extra operations on the real client, and the Debug helpers use them only when the
 * real client is installed.
 */
package com.obvilor.noodlenews;

import android.app.Activity;
import android.content.Intent;

import com.android.volley.DefaultRetryPolicy;
import com.obvilor.noodlenews.promotion.Campaign;
import com.obvilor.noodlenews.promotion.Creative;
import com.obvilor.noodlenews.promotion.View;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

public class NoodleNewsClient {

    public static final String CLIENT_VERSION = "1.2";
    /**
     * Replaced in startSession; until then every static call lands on the no-op fallback.
     */
    private static INoodleNewsBaseClient client = new ExceptionStateClient();

    private static INoodleNewsBaseClient makeClient( Activity activity, String platform )
    {
        INoodleNewsBaseClient baseClient = null;
        try
        {
            // The configured class must declare a public (Activity, String) constructor;
            // getConstructor finds only public ones.
            Constructor<?> ctor = NoodleNewsConfiguration.NOODLENEWS_CLASS.getConstructor( Activity.class, String.class );
            baseClient = (INoodleNewsBaseClient)ctor.newInstance( activity, platform );
        }
        catch ( NoSuchMethodException e )
        {
            // Each reflection failure prints its trace and installs the no-op fallback, so the
            // caller always gets a non-null client for these cases.
            e.printStackTrace();
            baseClient = new ExceptionStateClient();
        }
        catch ( InstantiationException e )
        {
            e.printStackTrace();
            baseClient = new ExceptionStateClient();
        }
        catch ( IllegalAccessException e )
        {
            e.printStackTrace();
            baseClient = new ExceptionStateClient();
        }
        catch ( IllegalArgumentException e )
        {
            e.printStackTrace();
            baseClient = new ExceptionStateClient();
        }
        catch ( InvocationTargetException e )
        {
            e.printStackTrace();
            baseClient = new ExceptionStateClient();
        }

        return baseClient;
    }

    public static class Debug {

        /**
         * The private constructor means only Debug can create this key, so only Debug can call the
         * internal(Debug.InternalKey) overload with a non-null argument.
         */
        public static class InternalKey {
            private InternalKey() { }
        };

        protected static InternalKey key = new InternalKey();

        public static void resetCreativeViews() {
            // The instanceof check comes first because internal() casts the shared client and
            // would throw ClassCastException while the fallback client is installed.
            if( client instanceof NoodleNewsClientInternal ) {
                NoodleNewsClient.internal( key ).resetCreativeViews();
            }
        }

        public static void forceShowCreative(Creative.Type type) {
            if( client instanceof NoodleNewsClientInternal ) {
                NoodleNewsClient.internal( key ).forceShowCreative( type );
            }
        }
    };

    public static abstract class NoodleNewsClientInternal {
        public abstract String getVideoCacheDirectoryPath();

        public abstract Campaign getCampaignById(int campaignID);
        public abstract void showCreative( Creative creative );
        public abstract void forceShowCreative(Creative.Type type);
        public abstract void resetCreativeViews();
        public abstract void viewCompleted( View view );
        public abstract void viewAborted( View view );
    };

    public static NoodleNewsClientInternal internal( Creative.InternalKey k ) {
        // Returns null for a null key; otherwise casts the shared client, which throws
        // ClassCastException if the installed client does not extend NoodleNewsClientInternal.
        return ( k != null ) ? (NoodleNewsClientInternal)client : null;
    }

    public static NoodleNewsClientInternal internal( Debug.InternalKey k ) {
        return ( k != null ) ? (NoodleNewsClientInternal)client : null;
    }

    public static NoodleNewsClientInternal internal( View.InternalKey k ) {
        return ( k != null ) ? (NoodleNewsClientInternal)client : null;
    }

    protected static class NewsRetryPolicy extends DefaultRetryPolicy {
        /**
         * 30000 ms timeout, 0 retries and multiplier 1 give one attempt that waits up to 30
         * seconds and is never repeated.
         */
        public static final int NN_TIMEOUT_MS = 30000;
        public static final int NN_MAX_RETRIES = 0;
        public static final float NN_BACKOFF_MULT = 1f;

        public NewsRetryPolicy() { super( NN_TIMEOUT_MS, NN_MAX_RETRIES, NN_BACKOFF_MULT ); }
    }

    public static native void nativeInitialized(int initialized);

    public static native void nativeWillShowCreative(boolean showing);
    public static native void nativeDidDismissCreative(boolean dismissed);

    //----------------------NOODLE NEWS CLIENT PUBLIC STATIC INTERFACE------------------------------------------

    public static void startSession(Activity activity, String platform) {
        // A client is only built when the current one is not already of the configured class, so
        // repeated calls keep the first real client and ignore later activity and platform values;
        // startSession itself still runs on every call.
        if(!NoodleNewsConfiguration.NOODLENEWS_CLASS.isInstance(client)) {
            client = makeClient( activity, platform );
        }

        client.startSession();
    }

    public static void onNewIntent(Intent intent) {
        // Each method below only forwards to the current client, so its result depends on whether
        // startSession has installed the real one.
        client.onNewIntent(intent);
    }

    public static void setDelegate(INoodleNewsClientDelegate delegate) {
        client.setDelegate(delegate);
    }

    public static int availableCampaignCount() {
        return client.availableCampaignCount();
    }

    public static boolean hasPendingCreative() {
        return client.hasPendingCreative();
    }

    public static boolean hasPendingCreative(Creative.Type creativeType) {
        return client.hasPendingCreative(creativeType);
    }

    public static boolean hasPushCampaign() {
        return client.hasPushCampaign();
    }
    public static boolean showPushCampaign() {
        return client.showPushCampaign();
    }

    public static void showCreative() {
        client.showCreative();
    }

    public static String getNativeCreative() {
        return client.getNativeCreative();
    }

    public static void hitNativeCreative(int creativeId) {
        client.hitNativeCreative(creativeId);
    }

    public static void dismissedNativeCreative(int creativeId) {
        client.dismissedNativeCreative(creativeId);
    }

    public static void showMoreGames() {
        client.showMoreGames();
    }

    public static String getSupportIdentifier() {
        return client.getSupportIdentifier();
    }

    public static int getSupportResponseID() {
        return client.getSupportResponseID();
    }

    public static String getSupportResponseContent(int responseId) {
        return client.getSupportResponseContent(responseId);
    }

    public static void acknowledgeSupportResponse(int responseId) {
        client.acknowledgeSupportResponse(responseId);
    }

    //----------------------EXCEPTION STATE CLIENT------------------------------------------
    private static class ExceptionStateClient implements INoodleNewsBaseClient {

        /**
         * Every method here is a no-op returning 0, false or null, so the static API keeps working
         * silently when no real client exists.
         */
        @Override
        public void startSession() {

        }

        @Override
        public void onNewIntent( Intent intent ) {

        }

        @Override
        public void setDelegate( INoodleNewsClientDelegate delegate ) {

        }

        @Override
        public int availableCampaignCount() {
            return 0;
        }

        @Override
        public boolean hasPendingCreative() {
            return false;
        }

        @Override
        public boolean hasPendingCreative( Creative.Type creativeType ) {
            return false;
        }

        @Override
        public boolean hasPushCampaign() {
            return false;
        }

        @Override
        public boolean showPushCampaign() {
            return false;
        }

        @Override
        public void showCreative() {

        }

        @Override
        public String getNativeCreative() {
            return null;
        }

        @Override
        public void hitNativeCreative( int creativeId ) {

        }

        @Override
        public void dismissedNativeCreative( int creativeId ) {

        }

        @Override
        public void showMoreGames() {

        }

        @Override
        public String getSupportIdentifier() {
            return null;
        }

        @Override
        public int getSupportResponseID() {
            return 0;
        }

        @Override
        public String getSupportResponseContent( int responseId ) {
            return null;
        }

        @Override
        public void acknowledgeSupportResponse( int responseId ) {

        }
    }
}
