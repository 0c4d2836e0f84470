/*
 * Small static helpers for external storage and strings: checking that a title has non-space text,
 * checking whether the external storage root exists, creating a folder under that root, reporting
 * its free space in kilobytes, and checking a file path. Each call asks the platform afresh, and
 * nothing is cached.
 */
package jp.co.velbemex.android.elenote.util;

import android.os.Environment;
import android.os.StatFs;

import java.io.File;

public class DirectoryChecker {
    
    /**
     * 文字列が空でないかを確認
     * 
     * @return true: 空でない false: 空
     */
    public static boolean isBrank(String changeTitle) {
        
        boolean isTitle = true;

        // changeTitle must not be null, since trim is called on it first. A string of only spaces
        // trims to empty and gives false.
        String strTitle = changeTitle.trim();
        if (strTitle.equals("") || (strTitle == null)) {
            isTitle = false;
        }
        return isTitle;
    }
    
    /**
     * SDカードが存在しているかを確認
     */
    public static boolean isSDcard() {
        boolean isExists = false;
        
        File sd = Environment.getExternalStorageDirectory();
        File extStrRootDir = new File(sd.toString()+"/");
        if (extStrRootDir.exists()){
            isExists = true;
        }
        return isExists;
    }
    
    /**
     * ディレクトリを作成
     * @param strPath パス
     */
    public static void createDir(String strPath){
        File sd = Environment.getExternalStorageDirectory();
        // strPath is taken relative to the external storage root. mkdirs also creates any missing
        // parent folders, and an existing folder is left as it is.
        File extStrRootDir = new File(sd.toString()+"/"+strPath);
        if (! extStrRootDir.exists()) {
            extStrRootDir.mkdirs();
        }
    }
    
    /**
     * SDカード空き容量を取得
     * 
     * @return 空き容量(Kbyte)
     */
    public static long getRestVal() {
        // SDカードのパスを取得
        String extPath = Environment.getExternalStorageDirectory().getAbsolutePath();

        // StatFsのコンストラクタにSDカードのパスを指定する
        StatFs extFs = new StatFs(extPath);

        long blockSize = extFs.getBlockSize();// ブロックサイズ(byte)
        long brankBlock = extFs.getAvailableBlocks();// 利用可能なブロック数

        // 空きサイズを計算(byte)
        long remaining = blockSize * brankBlock;

        // byteからKbyteに
        remaining = remaining / 1024;

        // Example: 4096-byte blocks with 1000 available give 4,096,000 bytes, returned as 4000.
        // The division drops any remainder below 1 KB.
        return remaining;
    }

    /**
     * ファイルが存在しているかを確認(read only)
     * 
     * @param String path
     * @return boolean
     */
    public static boolean isExistsFile(String path) {
        boolean isExists = false;
        // A null or empty path returns false without touching the file system.
        if (path != null && !path.equals("")) {
            File f = new File(path);
            isExists = f.exists();
        }
        return isExists;
    }
}
