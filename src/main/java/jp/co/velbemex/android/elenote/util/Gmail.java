/*
 * Reads conversations and messages from the content provider with authority gmail-ls and wraps the
 * resulting cursors in typed readers. A Gmail instance builds the provider URIs for an account,
 * queries messages through its ContentResolver, and remembers the last conversation and message
 * URIs it built. MailCursor is the shared base: it holds the account and cursor, registers itself
 * as a content observer on the cursor, and forwards change notifications to its observer set.
 * MessageCursor and ConversationCursor resolve their column indexes once at construction and then
 * read the current row by those indexes.
 */
package jp.co.velbemex.android.elenote.util;

import android.content.ContentResolver;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;

import java.util.HashSet;
import java.util.Set;

/**
 * This is a helper class for interacting with the Gmail content provider.
 */
public final class Gmail {

    public static final String AUTHORITY = "gmail-ls";
    public static final Uri BASE_URI = Uri.parse("content://" + AUTHORITY);
    private static final String AUTHORITY_PLUS_CONVERSATIONS = "content://" + AUTHORITY
            + "/conversations/";
    /**
     * These are the columns requested by getMessageCursorForConversationId. MessageCursor requires
     * SUBJECT, DATE_RECEIVED_MS and BODY to be present.
     */
    private static String[] MESSAGE_PROJECTION = new String[] {
        MessageColumns.ID,
        MessageColumns.SUBJECT,
        MessageColumns.CONVERSATION_ID,
        MessageColumns.DATE_RECEIVED_MS,
        MessageColumns.BODY
    };

    public static interface MailCursorObserver {
        public void onCursorChanged(final MailCursor mailCursor);
    }

    public static class MailCursor extends ContentObserver {
        private final Set<MailCursorObserver> mObservers =
            new HashSet<MailCursorObserver>();

        protected String mAccount;

        protected Cursor mCursor;

        public Cursor getCursor() { return mCursor; }

        protected MailCursor(final String account, final Cursor cursor) {
            // new Handler() binds to the Looper of the constructing thread. A MailCursor must
            // therefore be created on a thread that has a Looper, and onChange is delivered on
            // that thread.
            super(new Handler());
            mCursor = cursor;
            mAccount = account;
            // A null cursor is kept without registering, and every reader that calls checkCursor
            // then throws IllegalStateException.
            if (mCursor != null) {
                mCursor.registerContentObserver(this);
            }
        }

        /**
         * Move to the specified cursor row, returns false if it was unsuccessful.
         */
        public final boolean moveTo(final int position) {
            checkCursor();
            return mCursor.moveToPosition(position);
        }

        /**
         * Increment the row cursor, returns false if it was unsuccessful.
         */
        public final boolean next() {
            checkCursor();
            return mCursor.moveToNext();
        }

        @Override
        public final boolean deliverSelfNotifications() {
            // Returning false means change notifications triggered by this observer itself are not
            // delivered.
            return false;
        }

        @Override
        public final void onChange(final boolean selfChange) {
            // Each observer in the set receives this same MailCursor, through which it can re-read
            // rows.
            for (final MailCursorObserver o : mObservers) {
                o.onCursorChanged(this);
            }
        }

        protected void checkCursor() {
            if (mCursor == null) {
                throw new IllegalStateException("cannot read from an insertion cursor");
            }
        }

        protected final String getStringInColumn(final int columnIndex) {
            checkCursor();
            // A null column value is returned as an empty string.
            return toNonnullString(mCursor.getString(columnIndex));
        }

        protected void close() { mCursor.close(); }
        protected boolean isClosed() { return mCursor.isClosed(); }
    }

    public static final class MessageCursor extends MailCursor {
        private final int mSubjectIndex;
        private final int mDateReceivedMsIndex;
        private final int mBodyIndex;
        private int mConversationIdIndex;
        boolean mPreserveAttachments;

        public MessageCursor(
                final Gmail gmail, final ContentResolver cr, final String account,
                final Cursor cursor) {
            super(account, cursor);

            // A message reader cannot be created without a cursor, so a null query result from
            // getMessageCursorForConversationId ends here as IllegalArgumentException.
            if (cursor == null) {
                throw new IllegalArgumentException("null cursor passed to MessageCursor()");
            }
            // getColumnIndexOrThrow throws IllegalArgumentException if the column is absent, so
            // the projection must include subject, date received and body.
            mSubjectIndex = mCursor.getColumnIndexOrThrow(
                    MessageColumns.SUBJECT);
            mDateReceivedMsIndex = mCursor.getColumnIndexOrThrow(
                    MessageColumns.DATE_RECEIVED_MS);
            mBodyIndex = mCursor.getColumnIndexOrThrow(
                    MessageColumns.BODY);
            // The conversation column is looked up with getColumnIndex, so a cursor without it
            // still constructs, with the index set to -1.
            mConversationIdIndex = mCursor.getColumnIndex(
                    MessageColumns.CONVERSATION_ID);
            mPreserveAttachments = false;
        }

        public long getConversationId() {
            checkCursor();
            return mCursor.getLong(mConversationIdIndex);
        }

        public String getSubject() {
            return getStringInColumn(mSubjectIndex);
        }

        public long getDateReceivedMs() {
            checkCursor();
            return mCursor.getLong(mDateReceivedMsIndex);
        }

        public String getBody() {
            return getStringInColumn(mBodyIndex);
        }

        @Override
        public void close() { mCursor.close(); }
        @Override
        public boolean isClosed() { return mCursor.isClosed(); }
    }

    private Uri currentConversationCursorUri;
    private Uri currentMessageCursorUri;

    private final ContentResolver mContentResolver;
    public Gmail(final ContentResolver resolver) {
        mContentResolver = resolver;
    }

    private static String toNonnullString(final String s) {
        return s != null ? s : "";
    }

    public static final class ConversationCursor extends MailCursor {
        private final int mConversationIdIndex;
        private final int mSubjectIndex;
        private final int mDateIndex;

        /**
         * Private, so instances come only from getConversationCursorForCursor. The caller's cursor
         * is wrapped as given, and its id, subject and date columns must exist.
         */
        private ConversationCursor(final Gmail gmail, final String account, final Cursor cursor) {
            super(account, cursor);
            mConversationIdIndex = mCursor.getColumnIndexOrThrow(ConversationColumns.ID);
            mSubjectIndex = mCursor.getColumnIndexOrThrow(ConversationColumns.SUBJECT);
            mDateIndex = mCursor.getColumnIndexOrThrow(ConversationColumns.DATE);
        }

        public long getConversationId() {
            return mCursor.getLong(mConversationIdIndex);
        }

        public String getSubject() {
            return getStringInColumn(mSubjectIndex);
        }

        public long getDateMs() {
            return mCursor.getLong(mDateIndex);
        }

        @Override
        public void close() { mCursor.close(); }
        @Override
        public boolean isClosed() { return mCursor.isClosed(); }
    }

    public ConversationCursor getConversationCursorForCursor(
            final String account, final Cursor cursor) {
        if (TextUtils.isEmpty(account)) {
            throw new IllegalArgumentException("account is empty");
        }

        final Uri uri = Uri.parse(AUTHORITY_PLUS_CONVERSATIONS + account + "/");
        currentConversationCursorUri = uri;
        return new ConversationCursor(this, account, cursor);
    }

    public MessageCursor getMessageCursorForConversationId(
            final String account, final long conversationId) {
        if (TextUtils.isEmpty(account)) {
            throw new IllegalArgumentException("account is empty");
        }

        final Uri uri = Uri.parse(
            AUTHORITY_PLUS_CONVERSATIONS + account + "/"
              + conversationId + "/messages");
        currentMessageCursorUri = uri;
        final Cursor messagesCursor = mContentResolver.query(
            uri, MESSAGE_PROJECTION, null, null, null);

        return new MessageCursor(this, mContentResolver, account, messagesCursor);
    }

    /**
     * Both getters return null until the matching builder method has been called once, and after
     * that the URI from its most recent call.
     */
    public Uri getCurrentConversationCursorUri() {
        return currentConversationCursorUri;
    }
    public Uri getCurrentMessageCursornUri() {
        return currentMessageCursorUri;
    }

    public static final class ConversationColumns {
        public static final String ID = "_id";
        public static final String SUBJECT = "subject";
        public static final String DATE = "date";
        private ConversationColumns() {}
    }
    public static final class MessageColumns {
        public static final String ID = "_id";
        public static final String SUBJECT = "subject";
        public static final String CONVERSATION_ID = "conversation";
        public static final String DATE_RECEIVED_MS = "dateReceivedMs";
        public static final String BODY = "body";

        private MessageColumns() {}
    }

}
