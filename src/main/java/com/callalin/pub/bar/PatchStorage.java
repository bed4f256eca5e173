package com.callalin.pub.bar;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Layout under the base directory: Temp holds downloads and staged metadata, Resource holds
 * installed files, and Patch holds committed metadata.
 */
class PatchStorage {
    private static final String VERSION_MAP_FILE_NAME = "patch.version.map";
    private static final String PATCH_DATA_NAME = "patchData";
    private static final String FILE_HASH_NAME = "patch.file.hash";
    private static final String OBB_VERSION_FILE_NAME = "patch.obb.version";
    private static final String PREV_INFO_FILE_NAME = "patch.prev.information";
    private static final String DOWNLOADING_GROUP_NAME = "patch.downloading.groupname";
    private static final String FILE_INFO_NAME = "download_files_info";
    private static final String TEMP_DIR_NAME = "Temp";
    private static final String RESOURCE_DIR_NAME = "Resource";
    private static final String PATCH_DIR_NAME = "Patch";

    /**
     * Set by getBaseDir; the baseDir parameters of readVersion and readFileHashes shadow it.
     */
    private static File baseDir = null;

    /**
     * 패치 버전을 구한다.
     *
     * @param path 패치 버전을 구할 패치 PATH
     * @return 패치 버전. 버전 맵이 없으면 -1
     */
    static int readVersion(final String path, final File baseDir) {
        // -1 means there is no readable map at all, which findVersion uses to fall back to
        // Resource; 0 means the map exists but lacks this path.
        final File versionMapFile = new File(baseDir, VERSION_MAP_FILE_NAME);
        final Map<String, Integer> versionMap = readObject(versionMapFile);
        if (versionMap == null) {
            return -1;
        } else if (versionMap.containsKey(path)) {
            return versionMap.get(path);
        }

        return 0;
    }

    @SuppressWarnings("JavaDoc")
    static PatchData readPatchData(Context context, boolean isTempFile) {
        // null when no patchData exists in the chosen folder or it cannot be read.
        return readObject(new File(isTempFile ? ensureTempDir(context) : ensurePatchDir(context), PATCH_DATA_NAME));
    }

    /**
     * 패치가 설치된 장소를 얻는다.
     *
     * @return 기본 디렉토리 File
     */
    static File getResourceDir(Context context) {
        return ensureResourceDir(context);
    }

    /**
     * 패치에 설치된 파일이 있는 풀 경로를 얻는다.
     *
     * @param relativePath 상대 패치 경로
     * @return 풀 패치 경로
     */
    static String resolvePath(Context context, String relativePath) {
        // An empty path gives null, as does an asset that cannot be found.
        if (relativePath.isEmpty()) {
            return null;
        }

        // A single leading slash is dropped so "/a/b" and "a/b" resolve alike; an installed file
        // in Resource takes precedence over the bundled asset.
        if (relativePath.indexOf("/") == 0) {
            relativePath = relativePath.substring(1);
        }

        File file = new File(ensureResourceDir(context), relativePath);
        if (file.exists())
            return file.getPath();
        else
            return resolveAssetPath(context, relativePath);
    }

    /**
     * 스트림 데이터를 MD5 체크섬으로 변환하는 코드
     *
     * @param input  해시를 계산할 스트림
     * @param extra  로깅에 사용될 부가적으로 있으면 좋은 문자열
     * @return 파싱된 MD5 문자열. 실패하는 경우에는 Null
     */
    private static String computeMd5(InputStream input, String extra) {
        InputStream is;
        MessageDigest md;

        try {
            md = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        }

        // Reads in 16 KB chunks; the size affects only speed, not the hash.
        byte[] buffer = new byte[16384];
        try {
            is = new DigestInputStream(input, md);
            try {
                // Reading through the DigestInputStream feeds every byte into md, so the empty
                // loop does the hashing; read returns -1 at end of stream.
                while (is.read(buffer) > -1) {
                }
            } finally {
                // Closing the digest stream also closes the caller's input, so callers pass a
                // fresh stream and do not close it themselves.
                is.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        String hashString = PatchStorage.toHex(md.digest());
        PatchLogger.logDebug(extra + " Hash : " + hashString);
        return hashString;
    }

    /**
     * 상대 패치 경로와 파라미터 상대 경로를 조합해 새로운 패치 경로를 구한다.
     * 상대 패치 경로 끝에 '/' 이 없을 수도, 파라미터 상대 경로 처음에 '/' 이 있을 수도 있다.
     *
     * @param path     상대 패치 경로
     * @param relative 파라미터 상대 경로
     * @return 조합된 패치 경로. 둘 중 하나가 비어 있으면 Null
     */
    static String joinPath(String path, String relative) {
        if (path.isEmpty() || relative.isEmpty()) {
            return null;
        }

        // Only one slash is trimmed on each side: ("a/", "/b") gives "a/b", but ("a//", "b") gives
        // "a//b".
        if (path.lastIndexOf("/") == path.length() - 1) {
            // '/'로 끝났다면
            path = path.substring(0, path.length() - 1);
        }
        if (relative.indexOf("/") == 0) {
            // '/'로 시작한다면
            relative = relative.substring(1);
        }

        // 중간에 '/'를 붙일 필요.

        return path + "/" + relative;
    }

    private static String toHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder(bytes.length * 2);

        for (byte b : bytes) {
            // A Byte formatted with %x prints as unsigned, so -1 gives "ff" and 10 gives "0a"; a
            // 16-byte MD5 becomes 32 characters.
            hex.append(String.format("%02x", b));
        }

        return hex.toString();
    }

     /**
     * 주어진 디렉토리에 속해있는 모든 파일의 상대 경로를 재귀적으로 획득하는 범용 메소드
     * key가 절대 경로가 아니라는 점에 주의.
     * '/' 단위로 끊어진 상대 패치 경로를 획득
     *
     * @param parent 상대 패치 경로를 획득할 root.
     * @return parent를 제외하고, 재귀적으로 찾은 패치 파일들의 상대 패치 경로들로 구성된 List
     */
    private static List<String> listRelativePaths(File parent, String prefix) {
        // A missing or non-directory root yields null, not an empty list.
        if (parent == null || !parent.exists() || !parent.isDirectory()) {
            // 존재하지 않거나 폴더가 아닌 경우 잘못된 인자.
            return null;
        }

        List<String> resourceNames = new ArrayList<>();
        for (File file : parent.listFiles()) {
            String key;
            // Keys are relative to the starting directory and joined with "/", e.g.
            // Resource/a/b.txt is listed as "a/b.txt"; directories themselves are never listed.
            if (prefix == null || prefix.length() <= 0)
                key = file.getName();
            else
                key = joinPath(prefix, file.getName());

            if (file.isDirectory()) {
                // 재귀적 탐색
                resourceNames.addAll(listRelativePaths(file, key));
            } else {
                resourceNames.add(key);
            }
        }

        return resourceNames;
    }

    /**
     * 각 파일들의 해시를 구한다.
     *
     * @return 각 해시들
     */
    static Map<String, String> readFileHashes(final File baseDir) {
        File fileHashFile = new File(baseDir, FILE_HASH_NAME);
        return readObject(fileHashFile);
    }

    /**
     * 패치 항목을 삭제한다.
     *
     * @param patch 삭제할 패치 항목. Temp 폴더와 리소스 폴더에서 모두 삭제
     */
    static void discardPatchItem(Context context, ResourceEntry patch) {
        if (patch == null) {
            return;
        }

        // Downloaded copies are removed only when the bundled asset exists and its MD5 matches, so
        // the item remains available from assets.
        if (!isItemValid(context, patch, true)) {
            return;
        }

        // The downloaded copy lives at Temp/<group>/<path>, the installed one at Resource/<path>.
        deleteRecursive(getTempFile(context, joinPath(patch.getGroup(), patch.getResourcePath())));

        File resource = getResourceFile(context, patch.getResourcePath());
        deleteRecursive(resource);
    }

    /**
     * 리소스 폴더에서 목록에 없는 파일을 삭제한다.
     *
     * @param targetFileList 남겨둘 리소스 리스트
     */
    static void deleteUnlisted(Context context, Set<String> targetFileList) {
        for (String from : PatchStorage.listResourceFiles(context)) {
            // Entries must use the same "/"-joined relative form that listResourceFiles produces,
            // or files meant to be kept are deleted.
            if (targetFileList.contains(from)) {
                continue;
            }

            PatchLogger.logDebug("Delete " + from + " in resource directory");
            File dest = new File(ensureResourceDir(context), from);
            deleteRecursive(dest);
        }
    }

    /**
     * src를 dest로 이동한다.
     *
     * @param src  이동시킬 File 객체
     * @param dest 이동될 위치
     */
    private static void moveTree(File src, File dest) {
        if (src == null || dest == null || !src.exists()) {
            return;
        }

        if (src.isDirectory()) {
            if (!dest.exists()) {
                // If the directory cannot be created, this subtree is skipped and stays at the
                // source.
                if (!dest.mkdirs()) {
                    // 도저히 만들 수 없는 디렉토리
                    return;
                }
            }
            // Directories are merged entry by entry rather than renamed, so files already at the
            // destination but absent from the source are kept.
            for (File newSrc : src.listFiles())
                moveTree(newSrc, new File(dest, newSrc.getName()));
        } else {
            // A missing parent directory is created, and an existing destination file is deleted,
            // so the source takes its place.
            if (!dest.exists()) {
                ensureParentDir(dest);
            } else {
                dest.delete();
            }
            src.renameTo(dest);
        }
    }

    /**
     * Obb Version을 저장한다.
     *
     * @param obbVersion 저장할 Obb 버전
     * @return Patch Data 저장 성공/실패 여부 반환
     */
    static boolean saveObbVersion(Context context, int obbVersion) {
        File obb = new File(ensurePatchDir(context), OBB_VERSION_FILE_NAME);
        return saveObject(obbVersion, obb);
    }

    /**
     * 패치 항목의 버전 맵을 저장한다.
     *
     * @param patchFile 패치 항목의 이름을 나타내는 문자열
     */
    static boolean saveVersion(Context context, int bundleVersion, String patchFile) {
        File dirPath = new File(ensurePatchDir(context), VERSION_MAP_FILE_NAME);

        Map<String, Integer> versionMap = readObject(dirPath);
        if (versionMap == null) {
            versionMap = new HashMap<>();
        }
        versionMap.put(patchFile, bundleVersion);
        // The merged map is staged in Temp, not written back to Patch; moveVersionMapToPatch moves
        // it over later, and until then findVersion still sees the old versions.
        return saveObject(versionMap, new File(ensureTempDir(context), VERSION_MAP_FILE_NAME));
    }

    /**
     * 패치 항목이 유효한 상태인지 체크
     *
     * @param item  지정한 하나의 패치 항목
     * @param check 바이트스트림 무결성과 필요에 따른 체크섬 검사의 포함 여부
     * @return 유효 여부
     */
    static boolean isItemReady(Context context, ResourceEntry item, boolean check) {
        if (item == null) {
            return false;
        }

        // The downloaded or installed copy is checked before the bundled asset.
        return isResourceReady(context, item, check) || isItemValid(context, item, check);
    }

    /**
     * PatchData를 저장한다.(Temp, Patch)
     *
     * @param patchData 디버그 정보
     * @return Patch Data 저장 성공/실패 여부 반환
     */
    static boolean savePatchData(Context context, PatchData patchData, boolean isTempFile) {
        return saveObject(patchData, new File(isTempFile ? ensureTempDir(context) : ensurePatchDir(context), PATCH_DATA_NAME));
    }

    /**
     * 모든 하위 파일의 정보를 저장한다.
     *
     * @param list 파일정보
     * @return FileInfo 저장 여부
     */
    static boolean saveFileInfo(Context context, List<NXPatcher.PatchFile> list) {
        return saveObject(list, getFileInfoFile(context));
    }

    static boolean savePrevInfo(Context context, Map<String, Object> information) {
        File downloadingFolder = ensureTempDir(context);
        File downloadingFile = new File(downloadingFolder, PREV_INFO_FILE_NAME);
        return saveObject(information, downloadingFile);
    }

    private static <T> boolean saveObject(T obj, File output) {
        if (obj == null || output == null) {
            return false;
        }

        try (FileOutputStream fos = new FileOutputStream(output);
             ObjectOutputStream oos = new ObjectOutputStream(fos)) {
            // Java serialization replaces the whole file; an object that is not Serializable fails
            // with an IOException and yields false.
            oos.writeObject(obj);
            oos.flush();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Temp에 저장된 파일의 경로를 구한다.
     * (패치 성공 시 Resource의 Path로 구성될 파일)
     *
     * @param prevPatchFile 패치할 대상
     * @return Temp에 있는 패치 파일의 위치
     */
    static File getTempFile(Context context, String prevPatchFile) {
        // A null path returns the Temp directory itself; otherwise parent directories are created
        // so callers can write to the returned file directly.
        if (prevPatchFile == null) {
            return ensureTempDir(context);
        }

        File file = new File(ensureTempDir(context), prevPatchFile);
        ensureParentDir(file);
        return file;
    }

    /**
     * 모든 File를 가져온다.
     *
     * @param path 모든 파일을 가져올 File 객체 또는 경로
     * @return File 객체 리스트
     */
    static List<File> listAllFiles(File path) {
        List<File> files = new ArrayList<>();
        File[] allFiles = path.listFiles();

        // If listFiles returns null, the loop throws; the exception is caught and the files
        // gathered so far are returned.
        try {
            for (File file : allFiles) {
                if (file.isDirectory()) {
                    files.addAll(listAllFiles(file));
                } else {
                    files.add(file);
                }
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
        return files;
    }

    /**
     * Patch 폴더 내의 내용물을 삭제한다.
     */
    static void clearPatchDir(Context context) {
        if (context == null) {
            return;
        }

        deleteChildren(ensurePatchDir(context));
    }

    /**
     * 파일당 해시를 저장한다.
     *
     * @param fileHash 각 Hash 버전을 저장할 Map
     * @return 파일당 해시 저장 성공/실패 여부 반환
     */
    static boolean saveFileHashes(Context context, Map<String, String> fileHash) {
        // loadFileHashes never returns null, so putAll always has a map; new entries overwrite
        // older hashes for the same path, and the result is staged in Temp until
        // moveFileHashesToPatch.
        Map<String, String> currentPatchHashes = loadFileHashes(context);
        currentPatchHashes.putAll(fileHash);
        File dirPath = ensureTempDir(context);
        File fileHashFile = new File(dirPath, FILE_HASH_NAME);
        return saveObject(currentPatchHashes, fileHashFile);
    }

    /**
     * 패치 모듈 아이템(Stage2)가 유효한 상태인지 체크
     *
     * @param item  지정한 하나의 패치 항목
     * @param check 바이트스트림 무결성과 필요에 따른 체크섬 검사의 포함 여부
     * @return 유효 여부
     */
    static boolean isItemValid(Context context, ResourceEntry item, boolean check) {
        if (item == null) {
            return false;
        }

        // 유니티 리소스 내부에 있는 지 확인한다.
        String assetPatchFile = resolveAssetPath(context, item.getResourcePath());
        if (assetPatchFile == null /* 유니티 리소스 내부에 파일이 없음 */) {
            return false;
        }

        if (check) {
            try {
                // computeMd5 closes this stream. Any failure here, including a null hash on the
                // entry, counts as invalid.
                InputStream input = context.getAssets().open(item.getResourcePath());

                String hashValue = computeMd5(input, item.getResourcePath());
                if (!item.getResourceHash().equalsIgnoreCase(hashValue)) {
                    return false;
                }
            } catch (Exception ig) {
                return false;
            }
        }

        return true;
    }

    /**
     * Patch Data를 Patch 폴더에서 제거한다.
     */
    static void clearPatchData(Context context) {
        if (context == null) {
            return;
        }

        deleteRecursive(getPatchFile(context, PATCH_DATA_NAME));
    }

    /**
     * Patch 폴더 안의 PATH 파일을 구한다.
     */
    static File getPatchFile(Context context, String path) {
        if (path == null) {
            return null;
        }

        return new File(ensurePatchDir(context), path);
    }

    /**
     * 파일의 MD5 체크섬을 구한다.
     *
     * @param file 해시를 계산할 파일
     * @return MD5 문자열. 실패하는 경우에는 Null
     */
    private static String computeFileHash(File file) {
        try {
            return computeMd5(new FileInputStream(file), file.getPath());
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 패치 모듈 아이템(Stage1과 Stage2 모두)이 유효한 상태인지 체크
     *
     * @param item  지정한 하나의 패치 항목
     * @param check 바이트스트림 무결성과 필요에 따른 체크섬 검사의 포함 여부
     * @return 유효 여부
     */
    static boolean isResourceReady(Context context, ResourceEntry item, boolean check) {
        if (item == null) {
            return false;
        }

        // getResourceFile의 별칭
        File resourceFile = new File(ensureResourceDir(context), item.getResourcePath());
        // A Resource copy with a wrong hash does not end the check; the Temp copy under the group
        // folder is tried next. With check false, only existence counts.
        if (resourceFile.exists()) {
            // computeFileHash returns null on failure and equalsIgnoreCase(null) is false, so an
            // unreadable file counts as not ready.
            if (!check || item.getResourceHash().equalsIgnoreCase(computeFileHash(resourceFile))) {
                return true;
            }
        }

        String resourceFilePath = joinPath(item.getGroup(), item.getResourcePath());
        if (resourceFilePath != null) {
            File file = getTempFile(context, resourceFilePath);
            if (file.exists()) {
                if (!check || item.getResourceHash().equalsIgnoreCase(computeFileHash(file))) {
                    return true;
                }
            }
        }

        return /* Ready 상태를 알 수 없는 경우 */ false;
    }

    /**
     * Storage의 해당 이름을 가진 리소스 파일을 구한다.
     *
     * @param resourcePath 리소스 명
     * @return Storage에 설치된 리소스 자체의 File 객체
     */
    @SuppressWarnings("JavaDoc")
    static File getResourceFile(Context context, final String resourcePath) {
        return resourcePath != null ? new File(ensureResourceDir(context), resourcePath) : null;
    }

    /**
     * 파일을 Object 형태로 읽어들인다.
     *
     * @param input 파라미터 파일
     * @param <T>   읽을 Object의 형태
     * @return 읽어들인 Object
     */
    @SuppressWarnings("unchecked")
    private static <T> T readObject(File input) {
        if (input == null || !input.exists()) {
            return null;
        }

        T out = null;

        try (FileInputStream fis = new FileInputStream(input);
             ObjectInputStream ois = new ObjectInputStream(fis)) {
            // The cast is unchecked and erased, so a stored object of the wrong type fails with
            // ClassCastException at the caller's assignment, not here. Missing, unreadable or
            // unknown-class files give null.
            out = (T) ois.readObject();
        } catch (IOException|ClassNotFoundException e) {
            e.printStackTrace();
        }

        return out;
    }

    /**
     * Temp 폴더 내의 내용물을 삭제한다.(이전 버전 패치에서 적용된 파일들)
     */
    static void clearTempDir(Context context) {
        if (context == null) {
            return;
        }

        deleteChildren(ensureTempDir(context));
    }

    /**
     * Resource 폴더 내의 내용물을 삭제한다.(이전 버전 패치에서 적용된 파일들)
     */
    static void clearResourceDir(Context context) {
        if (context == null) {
            return;
        }

        deleteChildren(ensureResourceDir(context));
    }

    /**
     * Temp 폴더에서 상대 패치 경로에 있는 파일을 삭제한다.(이전 버전 패치에서 적용된 파일)
     *
     * @param prevPatchFile 상대 패치 경로
     */
    static void deleteTempFile(Context context, String prevPatchFile) {
        if (prevPatchFile == null) {
            return;
        }

        File deletePatchFile = new File(ensureTempDir(context), prevPatchFile);

        if (deletePatchFile.exists()) {
            PatchLogger.logWarning(deletePatchFile.getName() + " was deleted because it was invalid.");
            deleteRecursive(deletePatchFile);
        }
    }

    /**
     * 파라미터 디렉토리를 재귀적으로 삭제한다.
     * 항상 자기 자신까지 삭제한다. 모든 파일을 지우고 싶으면 파라미터에 parent를 넣으면 된다.
     *
     * @param parent 삭제할 디렉토리
     */
    private static void deleteRecursive(File parent) {
        if (parent == null || !parent.exists()) {
            return;
        }

        // Children go first because File.delete fails on a non-empty directory; a failed delete is
        // logged and the walk continues.
        if (parent.isDirectory()) {
            for (File file : parent.listFiles())
                deleteRecursive(file);
        }

        if (!parent.delete()) {
            PatchLogger.logError("Can't delete " + parent.getPath());
        }
    }

    /**
     * Temp의 patchData를 Patch 폴더로 옮기는 moveTree의 wrapper 메소드
     */
    static void movePatchData(Context context) {
        File patchDataSrc = new File(ensureTempDir(context), PATCH_DATA_NAME);
        if (!patchDataSrc.exists()) {
            return;
        }
        File patchDataDest = new File(ensurePatchDir(context), PATCH_DATA_NAME);
        // The Temp copy replaces any patchData already in Patch.
        moveTree(patchDataSrc, patchDataDest);
    }

    /**
     * 리소스 폴더에서 상대 패치 경로에 있는 파일을 삭제한다.
     *
     * @param prevPatchFile 상대 패치 경로
     */
    static void deleteResourceFile(Context context, String prevPatchFile) {
        if (prevPatchFile == null) {
            return;
        }

        File deletePatchFile = new File(ensureResourceDir(context), prevPatchFile);
        try {
            if (deletePatchFile.exists()) {
                PatchLogger.logWarning(deletePatchFile.getName() + " was deleted because it was invalid.");
                deleteRecursive(deletePatchFile);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 파라미터 디렉토리에 속해있는 모든 파일을 재귀적으로 삭제한다.
     * 항상 자기 자신을 삭제하지 않고, 자식들만 지운다.
     * deleteRecursive 함수는 항상 자기자신까지 삭제하는 경우가 있어 별도의 메소드로 분리
     *
     * @param parent 삭제할 디렉토리
     */
    private static void deleteChildren(File parent) {
        // Unlike deleteRecursive, the directory itself is kept, so the Temp, Patch and Resource
        // folders survive clearing.
        if (parent == null || !parent.exists() || !parent.isDirectory() || parent.listFiles() == null) {
            return;
        }

        for (File child : parent.listFiles()) {
            deleteRecursive(child);
        }
    }

    /**
     * 주어진 디렉토리에 속해있는 모든 파일의 패치 이름을 획득
     *
     * @param parent 패치 이름을 획득할 root.
     * @return parent를 제외하고, 찾은 패치 파일들의 패치 이름들로 구성된 List
     */
    private static List<String> listFileNames(File parent) {
        return listRelativePaths(parent, null);
    }

    /**
     * Temp의 파일 해시 정보를 Patch 폴더로 옮긴다.
     */
    static void moveFileHashesToPatch(Context context) {
        moveTempToPatch(context, FILE_HASH_NAME);
    }

    @SuppressWarnings("JavaDoc")
    static void installPatch(Context context, String groupName) {
        File tempSrc = getTempFile(context, groupName);
        File resourceDir = ensureResourceDir(context);

        // Temp의 파일 해시 정보와 버전 맵을 Patch 폴더로 옮긴다.
        moveFileHashesToPatch(context);
        // Both metadata files sit at the Temp root, so they go to Patch before moveTree runs; with
        // a null groupName, tempSrc is Temp itself and they would otherwise land in Resource.
        moveVersionMapToPatch(context);

        // Temp의 그룹 폴더를 리소스 폴더로 옮기는 것으로 Install이 완료
        moveTree(tempSrc, resourceDir);

        // 옮기고 남은 Temp의 그룹 폴더를 삭제한다.
        deleteRecursive(tempSrc);
    }

    /**
     * Temp의 버전 맵을 Patch 폴더로 옮긴다.
     */
    static void moveVersionMapToPatch(Context context) {
        moveTempToPatch(context, VERSION_MAP_FILE_NAME);
    }

    /**
     * 다운로드 중인 그룹명 또는 패치 이름 Temp 폴더에 저장
     *
     * @param groupName 저장될 그룹명
     * @return 그룹명이 정상적으로 저장되었는가 여부 반환
     */
    static boolean saveDownloadingGroup(Context context, String groupName) {
        File downloadingFolder = ensureTempDir(context);
        File downloadingFile = new File(downloadingFolder, DOWNLOADING_GROUP_NAME);
        return saveObject(groupName, downloadingFile);
    }

    /**
     * Parent를 포함하는 디렉토리를 확보한다.(Mkdirs)
     *
     * @param file 디렉토리뿐만 아니라 이름까지 들어가는 File 객체
     * @return 성공 여부. parent가 이미 있었던 경우에도 true
     */
    private static boolean ensureParentDir(File file) {
        File parent = file.getParentFile();
	    return parent.exists() || parent.mkdirs();
    }

    /**
     * PatchFile 파일의 정보를 읽는다.
     *
     * @return 읽어들인 정보
     */
    @SuppressWarnings("unchecked")
    static List<NXPatcher.PatchFile> readFileInfo(Context context) {
        return readObject(getFileInfoFile(context));
    }

    /**
     * 패치 버전을 Temp에서 구한다.
     *
     * @param path 패치 버전을 구할 패치 PATH
     * @return 패치 버전
     */
    static int getTempVersion(Context context, String path) {
        final Map<String, Integer> versionMap = readObject(new File(ensureTempDir(context), VERSION_MAP_FILE_NAME));
        // Only Temp is consulted; no map or no entry gives 0, with no -1 case as in readVersion.
        return versionMap != null && versionMap.containsKey(path) ? versionMap.get(path) : 0;
    }

    /**
     * Obb Version을 구한다.
     *
     * @return Obb 버전
     */
    static int readObbVersion(Context context) {
        Integer obbVersion = readObject(new File(ensurePatchDir(context), OBB_VERSION_FILE_NAME));
        // A missing or unreadable file reads as version 0.
        return obbVersion == null ? 0 : obbVersion;
    }

    /**
     * 패치 버전을 구한다.
     *
     * @param path 패치 버전을 구할 패치 PATH
     * @return 패치 버전
     */
    static int findVersion(Context context, String path) {
        int version = readVersion(path, ensurePatchDir(context));
        // Only a missing or unreadable Patch map triggers the fallback. A path missing in both
        // folders gives 0.
        if (version < 0) {
            // Patch 폴더에 버전 맵이 없으면 Resource 폴더의 버전 맵을 Patch 폴더로 옮긴다.
            version = readVersion(path, ensureResourceDir(context));
            if (version < 0) {
                return 0;
            } else {
                // The Resource map is moved rather than copied, so later lookups read it only from
                // Patch.
                moveResourceToPatch(context, VERSION_MAP_FILE_NAME);
            }
        }
        return version;
    }

    /**
     * 다운로드 중인 그룹명 또는 패치 이름을 Temp 폴더에서 가져옴.
     *
     * @return 로컬에 저장된 그룹명 또는 패치 이름. 없으면 빈 문자열
     */
    @SuppressWarnings("unused")
    static String readDownloadingGroup(Context context) {
        File downloadingFolder = ensureTempDir(context);
        File downloadingFile = new File(downloadingFolder, DOWNLOADING_GROUP_NAME);
        String result = readObject(downloadingFile);
        // An absent or unreadable group reads as an empty string, never null.
        return result == null ? "" : result;
    }

    /**
     * 어떤 파일의 경로를 Temp 디렉토리에서 Patch 디렉토리로 바꾼다.
     *
     * @param fileName 바꿀 자식 파일 또는 디렉토리 경로
     */
    private static void moveTempToPatch(Context context, String fileName) {
        File sourceChild = getTempFile(context, fileName);
        File destChild = getPatchFile(context, fileName);
        moveTree(sourceChild, destChild);
    }

    /**
     *  이전 패치 정보를 읽는다.
     *
     * @return Map형태의 PrevInfo
     */
    @SuppressWarnings("unchecked")
    static Map<String, Object> readPrevInfo(Context context) {
        File downloadingFolder = ensureTempDir(context);
        File downloadingFile = new File(downloadingFolder, PREV_INFO_FILE_NAME);
        Map<String, Object> result = readObject(downloadingFile);

        // Callers always get a map, an empty one when nothing was saved.
        if (result != null) {
            return result;
        }

        return new HashMap<>();
    }


    /**
     * 어떤 파일의 경로를 리소스 디렉토리에서 Patch 디렉토리로 바꾼다.
     *
     * @param fileName 이름
     */
    private static void moveResourceToPatch(Context context, String fileName) {
        File sourceChild = getResourceFile(context, fileName);
        File destChild = getPatchFile(context, fileName);
        moveTree(sourceChild, destChild);
    }

    /**
     * Temp에 저장된 그룹명을 지웁니다.
     */
    static void clearDownloadingGroup(Context context) {
        File downloadingFolder = ensureTempDir(context);
        File downloadingFile = new File(downloadingFolder, DOWNLOADING_GROUP_NAME);
        deleteRecursive(downloadingFile);
    }

    /**
     * 상대 패치 경로에 대한 유효한 풀 패치 경로를 구한다.
     *
     * @param relativePath 상대 패치 경로
     * @return 유효한 풀 패치 경로. 유효하지 않으면 Null
     */
    private static String resolveAssetPath(Context context, String relativePath) {
        if (relativePath.isEmpty()) {
            return null;
        }

        String path;

        try {
            // Opening and closing the asset only tests that it exists; the returned path is under
            // the streaming assets root.
            context.getAssets().open(relativePath).close();
            path =  joinPath(NXPatcher.getConfig().getStreamingAssetsPath(), relativePath);
        } catch (Exception e) {
            return null;
        }

        return path;
    }

    /**
     * FileInfo를 지운다.
     */
    static void clearFileInfo(Context context) {
        File fileInfo = getFileInfoFile(context);
        deleteRecursive(fileInfo);
    }

    /**
     * 파일당 해시를 읽는다.
     *
     * @return 각 Hash 버전을 저장할 Map
     */
    @SuppressWarnings("unchecked")
    static Map<String, String> loadFileHashes(Context context) {
        // Patch is preferred; Resource hashes are moved to Patch so the next call reads them
        // there. Never returns null.
        Map<String, String> patchFileHashes = readFileHashes(ensurePatchDir(context));

        if (patchFileHashes != null) {
            return patchFileHashes;
        }

        // Patch 폴더에 해시 정보가 없으면 Resource 폴더의 해시 정보를 Patch 폴더로 옮긴다.
        Map<String, String> resourceHashes = readFileHashes(ensureResourceDir(context));
        if (resourceHashes != null) {
            moveResourceToPatch(context, FILE_HASH_NAME);
            return resourceHashes;
        }

        return new HashMap<>();
    }

    /**
     * Storage에 설치된 모든 패치 리소스 파일 리스트를 구한다.
     *
     * @return Storage에 설치된 모든 App의 패치 리소스 파일 리스트
     */
    @SuppressWarnings("JavaDoc")
    static List<String> listResourceFiles(Context context) {
        // 저장된 Root 폴더(Resource)에서 모든 파일까지 listing 한다.
        return listFileNames(ensureResourceDir(context));
    }

    static long getFreeSpace(Context context) {
        // Bytes usable by this app on the volume holding the base directory.
        return getBaseDir(context).getUsableSpace();
    }

    private static File ensureTempDir(Context context) {
        File file = new File(getBaseDir(context), TEMP_DIR_NAME);
        // null when the directory neither exists nor can be created; the same holds for the
        // Resource and Patch directories.
        return file.exists() || file.mkdirs() ? file : null;
    }

    private static File ensureResourceDir(Context context) {
        File file = new File(getBaseDir(context), RESOURCE_DIR_NAME);
        return file.exists() || file.mkdirs() ? file : null;
    }

    private static File ensurePatchDir(Context context) {
        File file = new File(getBaseDir(context), PATCH_DIR_NAME);
        return file.exists() || file.mkdirs() ? file : null;
    }

    private static File getBaseDir(Context context) {
        // Resolved once and cached in the static field, so a later change to the configured file
        // root is not picked up. The result is the root, or the external files dir, plus "PUB".
        if (baseDir == null) {
            File fileRoot = NXPatcher.getConfig().getFileRoot();
            if (fileRoot == null) {
                baseDir = context.getExternalFilesDir(null);
            } else {
                baseDir = fileRoot;
            }

            baseDir = new File(baseDir, "PUB");
            PatchLogger.logInfo("Default Directory : " + baseDir);
        }

        return baseDir;
    }

    private static File getFileInfoFile(Context context) {
        return new File(ensureTempDir(context), FILE_INFO_NAME);
    }
}
