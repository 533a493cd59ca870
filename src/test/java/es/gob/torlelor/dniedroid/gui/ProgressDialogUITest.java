/*
 * Builds a ProgressDialogUI over a plain ProgressDialog with a custom content layout and checks
 * that max, progress, title and message land in the mapped views. The builder names the layout and
 * the ids of the bar and text views, and jump sets the step that incrementProgress adds.
 */
package es.gob.torlelor.dniedroid.gui;

import static org.junit.Assert.assertEquals;

import android.app.ProgressDialog;
import android.widget.ProgressBar;
import android.widget.TextView;

import es.pelterix.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProgressDialogUITest {

    @Test
    public void customLayoutViewsReceiveMaxProgressTitleAndMessage() {
        ProgressDialog pd = new ProgressDialog(Ui.activity());
        ProgressDialogUI ui = ProgressDialogUI.getBuilder(pd).contentLayout(R.layout.lib_nfc_communication)
                .progressBar(R.id.progressRead).title(R.id.nfcCommTitle).description(R.id.nfcCommDescription)
                .jump(10).build();
        ui.show();
        ui.setMax(50);
        ui.setProgress(20);
        // incrementProgress adds the jump of 10 to the 20 set just before, so the bar is expected
        // to read 30.
        ui.incrementProgress();
        ui.setTitle("Titulo");
        ui.setMessage("Mensaje");
        ProgressBar bar = pd.findViewById(R.id.progressRead);
        assertEquals(50, bar.getMax());
        assertEquals(30, bar.getProgress());
        assertEquals(50, ui.getMax());
        assertEquals("Titulo", ((TextView) pd.findViewById(R.id.nfcCommTitle)).getText().toString());
        assertEquals("Mensaje", ((TextView) pd.findViewById(R.id.nfcCommDescription)).getText().toString());
    }
}
