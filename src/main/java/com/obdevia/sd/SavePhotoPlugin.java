/*
 * Copies an image file into a SnoopyDrops folder under the shared Pictures directory and has the
 * media scanner index the copy, reporting to Unity as int return codes and, after the scan, as a
 * message to the _PhotoAlbumPlugin object. The folder must exist before a write, which Init
 * ensures. WriteImageToPhotoAlbum returns before the scan ends, so its UNITY_TRUE only means the
 * copy succeeded and the scan was started; the final outcome comes through OnWriteToPhotoAlbum.
 */
package com.obdevia.sd;

import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/* !
 * @brief フォトアルバムへアクセスを行うPlugin
 */
public final class SavePhotoPlugin
{
	
	/* !
	 * @brief フォトアルバムへのアクセスを行う事が可能か調べる
	 * @return UNITY_TRUEがフォトアルバムへアクセスを行うことができる、それ以外は出来ない
	 */
	public static int Init()
	{
		File pictureDir = new File(GetDirPath());
		boolean result = pictureDir.mkdirs();
		// mkdirs also returns false when the folder already exists, so the isDirectory check keeps
		// that case a success.
		if (!result && !pictureDir.isDirectory()) {
			return UNITY_FALSE;
		}
		return UNITY_TRUE;
	}
	
	/* !
	 * @brief ファイルをフォトアルバムへ保存する
	 * @param path 保存したいファイルのパス
	 * @return UNITY_TRUE: 保存開始、UNITY_FALSE: 指定されたファイルが無い、UNITY_FAILURE_FATL_ERROR: コピー失敗
	 */
	public static int WriteImageToPhotoAlbum(String path)
	{
		File outputFile = null;
		try {
			File inputFile = new File(path);
			if (!inputFile.exists()) return UNITY_FALSE;
			outputFile = new File(GetDirPath(), inputFile.getName());

			// ! 現在は指定されたファイルに対して上書き保存 
			CopyFile(inputFile, outputFile);
		} catch (Exception e) {
			Log.e("UNITY", "[SavePhotoPlugin] Error : " + e.getMessage());
			// Deletes a partial copy after a failure; outputFile is still null if the exception
			// came before the target was built.
			if (outputFile != null) {
				outputFile.delete();
			}
			return UNITY_FAILURE_FATL_ERROR;
		}

		String filePath[] = { outputFile.toString() };
		MediaScannerConnection.scanFile(
			UnityPlayer.currentActivity.getApplicationContext(),
			filePath,
			new String[] { "image/png" },
			new MediaScannerConnection.OnScanCompletedListener() {
				public void onScanCompleted(String path, Uri uri) {
					Log.i("[PhotoAlbumPlugin] ExternalStorage", "Scanned " + path + ":");
					Log.i("[PhotoAlbumPlugin] ExternalStorage", "-> uri=" + uri);
					// A null uri means the scan did not register the file and is sent as "-1",
					// otherwise "0"; these strings differ from the int codes returned to the
					// caller.
					UnityPlayer.UnitySendMessage(
						"_PhotoAlbumPlugin",
						"OnWriteToPhotoAlbum",
						uri == null ? ResultErrorFatal : ResultOK);
				}
			});

		return UNITY_TRUE;
	}
	
	/* !
	 * @brief 指定したファイルからコピーする
	 * @param inFile コピー元のファイルパス
	 * @param outFile 貼り付け先のファイルパス
	 */
	private static void CopyFile(
		File inFile,
		File outFile
	)
		throws IOException
	{
		OutputStream out = null;
		InputStream in = null;

		try {
			in = new FileInputStream(inFile);
			out = new FileOutputStream(outFile);

			final byte[] buffer = new byte[1024];
			int readSize;
			// read gives -1 at end of stream, and the loop also stops on a zero-length read.
			while ((readSize = in.read(buffer)) > 0) {
				out.write(buffer, 0, readSize);
			}
		} finally {
			// The nested finally still closes out when closing in throws.
			try {
				if (in != null) in.close();
			} finally {
				if (out != null) out.close();
			}
		}
	}
	
	public static int IsAvailableStrage(String filePath, int resultSize) {
		StatFs statFs = new StatFs(filePath);
		long freeSpace = (long)statFs.getAvailableBlocks() * statFs.getBlockSize();

		Log.i("PhotoAlbumPlugin", "free space : " + freeSpace + "[B]");

		// Same KiB rule as the free-space check elsewhere: free bytes divided by 1024 are compared
		// with resultSize.
		return (freeSpace / 1024) >= resultSize ? UNITY_TRUE : UNITY_FALSE;
	}
	
	/* !
	 * @brief ピクチャフォルダ内の保存先ディレクトリパスを返す
	 * @return ディレクトリパス
	 */
	private static String GetDirPath()
	{
		return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
				+ DirectoryPath;
	}
	
	
	private static final int UNITY_FALSE = 0;						//!< Unity用false
	private static final int UNITY_TRUE = 1;						//!< Unity用true
	
	private static final int UNITY_FAILURE_FATL_ERROR = -1;			//!< Unity用失敗_致命的なエラー
	
	private static final String ResultErrorFatal = "-1";
	private static final String ResultOK = "0";
	
	private static final String DirectoryPath = "/SnoopyDrops";

}
