/*
 * Displays a remote webcam mosaic page in a landscape WebView. After each page load it injects a
 * script that starts every video element and sets its height to 44%. A background thread reloads
 * the page every 108 seconds until the activity is destroyed.
 */
package com.ixvoro.info_traffic;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

public class Mozaique extends AppCompatActivity {

    WebView myWebView;
    private Thread thread;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mozaique);



        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        myWebView = findViewById(R.id.webView);
        WebSettings webSettings = myWebView.getSettings();
        webSettings.setBuiltInZoomControls(true);
        // JavaScript must be enabled for the injected javascript: URL in onPageFinished to run.
        webSettings.setJavaScriptEnabled(true);

        myWebView.loadUrl("https://www.webcam-autoroute.eu/LU.php");

        myWebView.setWebViewClient(new WebViewClient(){
            @Override
            public void onPageFinished(WebView view, String url) {
                // Start every video on the page and shrink it to fit the mosaic
                myWebView.loadUrl("javascript: function myFunction() {\n" +
                        "  var list = document.getElementsByTagName(\"video\");\n" +
                        "  for(i =0; i<list.length; i++){\n" +
                        "  \tlist[i].play();\n" +
                        "  \tlist[i].style.height = \"44%\";\n" +
                        "  }\n" +
                        "}\n" +
                        "myFunction();");
            }
        });


        // Reload the page periodically to refresh the webcam streams
        thread = new Thread(new Runnable() {
           @Override
           public void run() {
               // The loop ends when onDestroy interrupts the thread.
               while (true){
                   try {
                       // 108000 ms is 108 seconds, that is 1 minute 48 seconds between reloads.
                       Thread.sleep(108000L);
                   } catch (InterruptedException e) {
                       e.printStackTrace();
                       return;
                   }
                   // WebView may only be used on the UI thread, so the reload is posted there.
                   // Each reload fires onPageFinished again, which reruns the video script.
                   runOnUiThread(new Runnable() {
                       @Override
                       public void run() {
                            myWebView.reload();
                       }
                   });
               }
           }
       });
       thread.start();


    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // If the thread is sleeping, it gets InterruptedException and returns. If the interrupt
        // arrives between sleeps, the interrupt flag stays set and makes the next sleep throw at
        // once.
        thread.interrupt();
    }
}
