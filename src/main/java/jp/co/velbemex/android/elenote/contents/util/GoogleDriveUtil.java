/*
 * Wraps Drive API v2 calls around one backup folder in the root of My Drive and the .eba files
 * inside it: find or create the folder, list backups, upload a local file and download one for
 * BackupFileManager.extractZip. Each request runs synchronously through execute and lets
 * IOException pass to the caller. All searches go through list, which collects every result page.
 */
package jp.co.velbemex.android.elenote.contents.util;

import com.google.api.client.http.FileContent;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.google.api.services.drive.model.ParentReference;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Util:Googleドライブ(Drive API v2)へのバックアップ用
 * <br>
 * バックアップファイル(.eba)はマイドライブ直下のバックアップフォルダに置く。
 */
public class GoogleDriveUtil {

	/** バックアップフォルダ名 */
	private static final String BACKUP_FOLDER_TITLE = "VELBEMEX_BACKUP";
	/** フォルダのMIMEタイプ */
	private static final String FOLDER_MIME_TYPE = "application/vnd.google-apps.folder";
	/** バックアップファイルのMIMEタイプ(メール添付と同じ) */
	private static final String BACKUP_MIME_TYPE = "application/vnd.velbemex.schedulest";
	/** バックアップファイルの拡張子 */
	private static final String BACKUP_FILE_EXTENSION = ".eba";

	/**
	 * バックアップフォルダを取得する
	 *
	 * @param service Drive
	 * @return バックアップフォルダ、存在しない場合はnull
	 */
	public static File getFolder(Drive service) throws IOException {
		// Matches the exact title, folder type and root parent, and skips trashed items.
		String query = "title = '" + BACKUP_FOLDER_TITLE + "' and mimeType = '" + FOLDER_MIME_TYPE
				+ "' and 'root' in parents and trashed = false";
		List<File> folders = list(service, query);
		// When several folders match, the first one returned is used.
		return folders.isEmpty() ? null : folders.get(0);
	}

	/**
	 * バックアップフォルダ内のバックアップファイル(ゴミ箱以外)を取得する
	 *
	 * @param service Drive
	 * @param folder バックアップフォルダ
	 * @return バックアップファイルのリスト(タイトルは必ず拡張子付き)
	 */
	public static List<File> getFileList(Drive service, File folder) throws IOException {
		List<File> result = new ArrayList<File>();
		// Children of any type are fetched and then filtered by suffix; endsWith is
		// case-sensitive, so ".EBA" is not matched.
		for (File file : list(service, "'" + folder.getId() + "' in parents and trashed = false")) {
			if (file.getTitle() != null && file.getTitle().endsWith(BACKUP_FILE_EXTENSION)) {
				result.add(file);
			}
		}
		return result;
	}

	/**
	 * バックアップフォルダをマイドライブ直下に作成する
	 *
	 * @param service Drive
	 * @return 作成したフォルダ
	 */
	public static File folderCreate(Drive service) throws IOException {
		File body = new File();
		body.setTitle(BACKUP_FOLDER_TITLE);
		body.setMimeType(FOLDER_MIME_TYPE);
		// No parent is set on the folder body.
		return service.files().insert(body).execute();
	}

	/**
	 * バックアップファイルをフォルダ内にアップロードする
	 *
	 * @param service Drive
	 * @param parent アップロード先フォルダ
	 * @param localFile アップロードするファイル(ファイル名がそのままタイトルになる)
	 * @return 作成したファイル
	 */
	public static File fileCreate(Drive service, File parent, java.io.File localFile) throws IOException {
		File body = new File();
		body.setTitle(localFile.getName());
		body.setMimeType(BACKUP_MIME_TYPE);
		// The file gets the backup folder as its only parent.
		body.setParents(Collections.singletonList(new ParentReference().setId(parent.getId())));
		// Metadata and content are sent in one insert with the same MIME type.
		return service.files().insert(body, new FileContent(BACKUP_MIME_TYPE, localFile)).execute();
	}

	/**
	 * バックアップファイルをダウンロードし、tmpフォルダに展開する
	 *
	 * @param service Drive
	 * @param file バックアップファイル
	 * @return 展開に成功した場合：true,　失敗した場合:false
	 */
	public static boolean extractDriveData(Drive service, File file) throws IOException {
		// The content is streamed, and the finally block closes the stream even if extraction
		// throws.
		InputStream in = service.files().get(file.getId()).executeMediaAsInputStream();
		try {
			return BackupFileManager.extractZip(in);
		} finally {
			in.close();
		}
	}

	/**
	 * 検索条件に一致するファイルを全ページ分取得する
	 */
	private static List<File> list(Drive service, String query) throws IOException {
		List<File> result = new ArrayList<File>();
		Drive.Files.List request = service.files().list().setQ(query);
		do {
			FileList files = request.execute();
			if (files.getItems() != null) {
				result.addAll(files.getItems());
			}
			// Stores the next page token; the loop ends when it is null or empty, and a page with
			// no items still advances.
			request.setPageToken(files.getNextPageToken());
		} while (request.getPageToken() != null && request.getPageToken().length() > 0);
		return result;
	}
}
