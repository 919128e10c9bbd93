/*
 * Prints a title and body text by building a small HTML page, loading it into an off-screen
 * WebView, and, once the page has loaded, handing that WebView's print adapter to the system print
 * service. The print job starts asynchronously from onPageFinished. Exceptions thrown while
 * building and loading the page are shown in an error dialog.
 */
package com.dalverex.nebesht.util;

import android.content.Context;
import android.os.Build;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.text.TextUtils;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AlertDialog;

import com.dalverex.nebesht.MainActivity;
import com.dalverex.nebesht.R;

public class HtmlPrinter {

    /**
     * Holds the WebView being loaded, so it is not collected before onPageFinished starts the
     * print job.
     */
    private static WebView printView;

    public static void print(Context context, String title, String text) {
        try {
            printWebPage(context, title, text);
        } catch (Exception e) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(context)
                    .setTitle( R.string.msg_error )
                    .setMessage( e.getMessage() )
                    .setNeutralButton( context.getString( R.string.msg_ok ), (d, i) -> d.dismiss() );
            dialog.show();
        }
    }

    private static String directionAttr(String text) {
        if(text == null ||
                text.isEmpty())
            return "";

        // Only the first character decides the direction. Text that starts with a Hebrew or
        // Arabic-script letter gets rtl. Anything else, including a leading digit or space, gets
        // ltr.
        final byte d = Character.getDirectionality(text.charAt(0));
        if(d == Character.DIRECTIONALITY_RIGHT_TO_LEFT ||
                d == Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC)
            return " dir=rtl ";
        return " dir=ltr ";
    }

    private static String escapeNewlines(String text) {
        // Applied after HTML encoding, so the inserted break tags are not themselves escaped.
        return text.replace("\n", "</br>");
    }

    private static String escapeHtml(String text) {
        if(text == null)
            return null;
        // Encodes markup characters so the title and text display literally instead of being
        // parsed as HTML.
        return TextUtils.htmlEncode(text);
    }

    private static void printWebPage(final Context context, final String title, final String text) {
        WebView webView = new WebView(context);
        // The static reference keeps this WebView alive until its page finishes. A later call
        // overwrites it.
        printView = webView;
        webView.getSettings().setAllowFileAccess(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Returning false keeps any navigation inside this WebView.
                return false;
            }
            @Override
            public void onPageFinished(WebView webView, String url) {
                // print the page
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    final PrintManager printManager =
                            (PrintManager) context.getSystemService(Context.PRINT_SERVICE);
                    final String name = MainActivity.appName;
                    // Before Lollipop the adapter is created without a document name.
                    final PrintDocumentAdapter adapter =
                            Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? webView.createPrintDocumentAdapter(name) :
                                    webView.createPrintDocumentAdapter();

                    if (printManager != null) {
                        printManager.print(name, adapter, new PrintAttributes.Builder().build());
                    }
                }
                // Cleared only if no newer call has replaced it, so an overlapping print keeps its
                // own WebView referenced.
                if (printView == webView) printView = null;
            }
        });
        String html = "<html><body><h2 align=center>" + escapeHtml(title) + "</h2>";
        // The body paragraph carries its own direction, followed by two spacer paragraphs and a
        // centred rtl footer with the short URL string.
        html += ("<p" + directionAttr(text) + ">" +
                escapeNewlines(escapeHtml(text)) +
                "</p>")
                + "<p></p><p></p>"
                // Indicate short url
                + ("<p align=center dir=rtl>" +
                context.getString(R.string.short_url) +
                "</p>");

        html += "</body></html>";
        // UTF-8 encoding keeps non-ASCII text intact.
        webView.loadDataWithBaseURL(null, html, "text/HTML", "UTF-8", null);
    }

}
