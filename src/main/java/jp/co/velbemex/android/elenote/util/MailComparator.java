/*
 * Orders mail list items newest first by their date strings, parsed as long numbers.
 */
package jp.co.velbemex.android.elenote.util;

import java.util.Comparator;

import jp.co.velbemex.android.elenote.container.ListData;
import jp.co.velbemex.android.elenote.contents.container.MailData;

public class MailComparator implements Comparator<ListData>{

    @Override
    public final int compare(final ListData dataA, final ListData dataB) {
        
        final MailData a = (MailData)dataA;
        final MailData b = (MailData)dataB;
        // 日付の新しい順
        final int val = Long.compare(Long.parseLong(b.getDate()), Long.parseLong(a.getDate()));

        return val;
    }

}
