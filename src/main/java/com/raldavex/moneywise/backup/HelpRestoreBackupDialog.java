/*
 * Shows help on restoring a backup, built from a bundled HTML asset. onCreate sets up the window,
 * fills the text view through loadHtml() and makes the close button dismiss the dialog.
 */
package com.raldavex.moneywise.backup;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialog;

import com.raldavex.moneywise.MoneyWise;
import com.raldavex.moneywise.R;
import com.raldavex.moneywise.util.FileUtil;

import java.io.IOException;
import java.io.InputStream;

public class HelpRestoreBackupDialog extends AppCompatDialog {

    private TextView htmlField;

    public HelpRestoreBackupDialog( Context context ) {
        // Wrapping the context applies DialogTheme to this dialog.
        super( new ContextThemeWrapper( context, R.style.DialogTheme ) );
    }

    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );

        // Window features must be requested before setContentView; the icon drawable can only be
        // set after.
        requestWindowFeature( Window.FEATURE_LEFT_ICON );
        setContentView( R.layout.generic_html_dialog );
        setTitle( R.string.help );
        setFeatureDrawableResource( Window.FEATURE_LEFT_ICON, R.drawable.icon );
        setCancelable( true );

        htmlField = findViewById( R.id.html );

        // htmlField must be found first, because loadHtml() writes into it.
        loadHtml();

        View ok = findViewById( R.id.close_btn );
        ok.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View view ) {
                dismiss();
            }
        } );
    }

    /**
     * Loads the help text using a Html.fromHtml().
     */
    private void loadHtml() {
        try {

            // Reads the whole asset in one read into a buffer sized by available().
            InputStream is = getContext().getAssets().open( "help_restore_backup.html" );
            byte[] b = new byte[is.available()];

            is.read( b );
            is.close();

            // Decodes the bytes with the platform default charset.
            String text = new String( b );
            // The asset holds a SAVE_LOCATION placeholder that is replaced with the local backup
            // path.
            text = text.replaceAll( "SAVE_LOCATION", FileUtil.sdBackupPath() );
            Spanned html = Html.fromHtml( text );

            htmlField.setText( html, TextView.BufferType.SPANNABLE );
            // LinkMovementMethod makes links in the HTML tappable.
            htmlField.setMovementMethod( LinkMovementMethod.getInstance() );

        } catch ( IOException e ) {
            // On a read failure the text view keeps whatever the layout defines.
            Log.e( MoneyWise.TAG, e.getMessage(), e );
        }
    }

}
