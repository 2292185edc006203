/*
 * Static helpers for text input and document URIs: two InputFilter rules that reject a whole
 * insertion when it contains a forbidden character, and two checks of a URI's content-provider
 * authority.
 */
package player.util;

import android.net.Uri;
import android.text.InputFilter;
import android.text.Spanned;
import android.widget.EditText;

public class InputFilters {
    /**
     * Returning "" drops the whole inserted text if any character in it is a UTF-16 surrogate,
     * e.g. a typed or pasted emoji; null keeps the input unchanged.
     */
    public static InputFilter surrogateFilter = new InputFilter() {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            for (int i = start; i < end; i++) {
                if (Character.getType(source.charAt(i)) == Character.SURROGATE) {
                    return "";
                }
            }
            return null;
        }
    };

    public static void setNoWhitespaceFilter(EditText editText) {
        final InputFilter filter = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                for (int i = start; i < end; i++) {
                    if (Character.isWhitespace(source.charAt(i))) {
                        return ""; // Reject whitespace
                    }
                }
                return null; // Allow non-whitespace characters
            }
        };

        // Replaces every filter already on the field, such as a length limit, with this one.
        editText.setFilters(new InputFilter[]{filter});
    }

    /**
     * uri must not be null; only its authority is compared.
     */
    public static boolean isDownloadsDocument(Uri uri) {
        //noinspection ConstantConditions
        return "com.android.providers.downloads.documents".equals(uri.getAuthority());
    }

    public static boolean isExternalStorageDocument(Uri uri) {
        //noinspection ConstantConditions
        return "com.android.externalstorage.documents".equals(uri.getAuthority());
    }
}
