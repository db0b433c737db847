/*
 * Shows a frameless dialog with a WebView that loads a "more games" page whose address is built
 * from the bundle id and platform passed in arguments. The three argument values are read in
 * setArguments, saved in onSaveInstanceState and read back in onCreateView, so they survive
 * recreation. The nested WebViewClient sends store and "amzn" links to external activities, shows
 * a progress bar while a page loads and shows a toast when loading fails. onDestroy tears down the
 * WebView.
 */
package com.obvilor.noodlenews.promotion;

import android.app.DialogFragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.obvilor.noodlenews.NoodleNewsClient;
import com.obvilor.noodlenews.R;

import timber.log.Timber;

public class MoreGamesFragment extends DialogFragment {

    public static final String TAG = "[NN]MoreGamesFragment";
    
    private ProgressBar _progressBar = null;
    private WebView _webView = null;

    private String uri;
    private String platform;
    private String bundleId;

    /**
     * Missing keys leave the matching field null.
     */
    protected void parseBundle(Bundle bundle) {
        this.uri = bundle.getString("more_games_url");
        this.platform = bundle.getString("platform");
        this.bundleId = bundle.getString("bundle_id");
    }

    @Override
    public void onSaveInstanceState( Bundle outState ) {
        outState.putString( "more_games_url", this.uri );
        outState.putString( "platform", this.platform );
        outState.putString( "bundle_id", this.bundleId );

        super.onSaveInstanceState( outState );
    }

    @Override
    public void setArguments( Bundle bundle ) {
        // Parsing here fills the fields right away, before onCreateView builds the page address.
        this.parseBundle( bundle );
        super.setArguments( bundle );
    }

    @Override
    public android.view.View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
        // Values from a restored state replace those read from the arguments.
        if( savedInstanceState != null ) {
            this.parseBundle( savedInstanceState );
        }
        android.view.View dialogView = inflater.inflate( R.layout.news_more_games, null );
        
        _webView = dialogView.findViewById( R.id.web_view );

        _webView.setWebViewClient( new MoreGamesWebViewClient() );

        WebSettings webSettings = _webView.getSettings();
        webSettings.setJavaScriptEnabled( true );

        _progressBar = dialogView.findViewById( R.id.progress_bar );
        // Stays visible until the first onPageFinished callback hides it.
        _progressBar.setVisibility( android.view.View.VISIBLE );

        ImageButton closeButton = dialogView.findViewById( R.id.close_button );
        closeButton.setOnClickListener( new android.view.View.OnClickListener() {
            @Override
            public void onClick( android.view.View v ) {
                MoreGamesFragment.this.getDialog().dismiss();
            }
        } );

        Uri.Builder uriBuilder = new Uri.Builder();
        // Builds an https address with a fixed host and path "more_games/", adding bundle_id,
        // platform, version (the client version, "1.2") and amzn=1 as query parameters, which the
        // builder encodes.
        uriBuilder.scheme( "https" ).encodedAuthority( "news.sample-developer.example" ).appendEncodedPath( "more_games/" )
                .appendQueryParameter( "bundle_id", this.bundleId )
                .appendQueryParameter( "platform", this.platform )
                .appendQueryParameter( "version", NoodleNewsClient.CLIENT_VERSION )
                .appendQueryParameter( "amzn", String.valueOf( 1 ) );

        String url = uriBuilder.build().toString();

        Timber.d("MORE GAMES WEBVIEW LOADING - " + url);
        _webView.loadUrl( url );
        
        return dialogView;
    }

    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );

        // Set in onCreate so the frameless style is in place before the dialog is created.
        setStyle( STYLE_NO_FRAME, R.style.NoodleNewsDialog );
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        
        // The null check and reset make this teardown run at most once; clearCache(true) also
        // removes cached files on disk.
        if( _webView != null ) {
            _webView.clearCache( true );
            _webView.destroyDrawingCache();
            _webView.destroy();
            _webView = null;
        }
    }

    private class MoreGamesWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading( WebView view, String url ) {
            // Stays false unless an activity starts, and false lets the WebView load the address
            // itself.
            boolean handledIntent = false;

            if ( url != null && (url.startsWith("market://")
                    || url.startsWith("http://play.google.com/store/apps/")
                    || url.startsWith("amzn://") ))
            {
                try {
                    // Throws when no installed app can handle the link, which leads to the
                    // fallback below.
                    view.getContext().startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(url)));
                    handledIntent = true;
                } catch (Exception e) {
                    // user missing correct app. try to launch website

                    try {
                        // Store links fall back to a developer page on the web and "amzn" links to
                        // a games website; if that also fails, the result stays false.
                        if (url.startsWith("market://") || url.startsWith("http://play.google.com/store/apps/")) {
                            view.getContext().startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("http://play.google.com/store/apps/developer?id=Sample+Developer")));
                        }
                        else {
                            view.getContext().startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("http://www.sample-developer.example/games/")));
                        }

                        handledIntent = true;
                    }
                    catch( Exception err ) {

                    }
                }
            }

            return handledIntent;
        }

        @Override
        public void onPageFinished( WebView view, String url ) {
            _progressBar.setVisibility( android.view.View.GONE );
            super.onPageFinished( view, url );
        }

        @Override
        public void onPageStarted( WebView view, String url, Bitmap favicon ) {
            _progressBar.setVisibility( android.view.View.VISIBLE );
            // Brought to front so the spinner draws over the WebView while the page loads.
            _progressBar.bringToFront();
            super.onPageStarted( view, url, favicon );
        }

        @Override
        public void onReceivedError( WebView view, int errorCode, String description, String failingUrl ) {
            String message = "Other games cannot currently be viewed.  Please try again later.";
            int duration = Toast.LENGTH_SHORT;
            // This is the older int-errorCode callback, so the toast is shown only where the
            // WebView calls this form.
            Toast toast = Toast.makeText( getActivity(), message, duration );
            toast.show();

            super.onReceivedError( view, errorCode, description, failingUrl );
        }
    }
}
