/*
 * Checks InputFilters on a real EditText under Robolectric: the surrogate filter, the filter
 * installed by setNoWhitespaceFilter, and the two checks that tell document URIs apart by their
 * authority.
 */
package player.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.text.InputFilter;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InputFiltersTest {
    private final EditText field = new EditText(RuntimeEnvironment.getApplication());

    @Test
    public void surrogateFilterRejectsAnEmojiChunkWhole() {
        field.setFilters(new InputFilter[]{InputFilters.surrogateFilter});
        field.append("abc");
        // This chunk holds one emoji, as a surrogate pair, between x and y; the whole chunk is
        // refused, plain letters included.
        field.append("x\uD83D\uDE00y");
        assertEquals("abc", field.getText().toString());
    }

    @Test
    public void noWhitespaceFilterRejectsWhitespaceAndReplacesOtherFilters() {
        // A cap of 2 is set first. The later acceptance of "abcd" shows that setNoWhitespaceFilter
        // replaced this cap rather than adding to it, and the refusal of "a b" shows the
        // whitespace check.
        field.setFilters(new InputFilter[]{new InputFilter.LengthFilter(2)});
        InputFilters.setNoWhitespaceFilter(field);
        field.append("a b");
        field.append("abcd");
        assertEquals("abcd", field.getText().toString());
    }

    @Test
    public void documentUrisAreToldByAuthority() {
        Uri downloads = Uri.parse("content://com.android.providers.downloads.documents/document/1");
        Uri external = Uri.parse("content://com.android.externalstorage.documents/document/primary%3Aa");
        assertTrue(InputFilters.isDownloadsDocument(downloads));
        assertFalse(InputFilters.isDownloadsDocument(external));
        assertTrue(InputFilters.isExternalStorageDocument(external));
        assertFalse(InputFilters.isExternalStorageDocument(downloads));
    }
}
