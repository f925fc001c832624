package com.mimevex.vsphere;

import com.google.common.base.Charsets;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;

public class FileUtils {

    /**
     * Every entry extracted by unzipFiles gets this prefix, and filterFilesInFolder_Startwith
     * selects files by it. If it changes, files restored under the old prefix are no longer
     * matched.
     */
    public static String restorePrefixName = "ReStOrEd-";

    /**
     * This function will take a map of files and zip them into a zip file in the given directory.
     * Source files are deleted after zipping unless their entry name is in eliminatedFilesFromDeletion.
     * @param filesList:	Map of source file path to zip entry name.
     * @param zipFileName:	Zip file name.
     * @return:	true if zip is successful, false otherwise
     */
    public static boolean zipFiles(Map<String, String> filesList, String localDirectory, String zipFileName,
            ArrayList<String> eliminatedFilesFromDeletion) {
        boolean zipSuccessful = false;
        // An existing file with this name is overwritten.
        try (FileOutputStream fos = new FileOutputStream(localDirectory + File.separator + zipFileName)) {
            ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(fos));
            int len;
            ZipEntry entry;
            byte buffer[] = new byte[100 * 1024];
            for (Map.Entry<String, String> file : filesList.entrySet()) {
                // Entry names come from the map values. A duplicate name makes putNextEntry throw,
                // which returns false and deletes no source file.
                entry = new ZipEntry(file.getValue());
                zos.putNextEntry(entry);
                try (FileInputStream in = new FileInputStream(file.getKey())) {
                    while ((len = in.read(buffer)) > 0) {
                        zos.write(buffer, 0, len);
                    }
                }
                zos.closeEntry();
            }
            // Closing writes the archive's central directory. Sources are deleted only after that
            // succeeds, so a failure while writing leaves every original in place.
            zos.close();
            for (Map.Entry<String, String> file : filesList.entrySet()) {
                // The exclusion list is matched against entry names, not source paths.
                if (!eliminatedFilesFromDeletion.contains(file.getValue())) {
                    // deleteFile swallows its errors, so a source that cannot be deleted still
                    // ends in a true result.
                    deleteFile(file.getKey());
                }
            }
            zipSuccessful = true;
        } catch (IOException e) {
            e.printStackTrace();
        }

        return zipSuccessful;
    }

    /**
     * Unzip files from a zip file to a destination folder
     * @param zipFile - path of the zip file to be extracted
     * @param localDirectory - path of the extracted folder
     * @return a map of file details of extracted files
     */
    public static Map<String, String> unzipFiles(String zipFile, String localDirectory) {
        File destinationFolder = new File(localDirectory);
        if (!destinationFolder.exists()) {
            // mkdir creates only the last level. If the parent is missing, this fails quietly and
            // the first entry write then fails, returning null.
            destinationFolder.mkdir();
        }
        // Ensures a separator before the prefix, so the prefix does not join onto the directory
        // name.
        if (!localDirectory.endsWith(File.separator)) {
            localDirectory = localDirectory + File.separator;
        }

        Map<String, String> restoredFiles = new HashMap<String, String>();
        try (ZipInputStream zis = new ZipInputStream(new FileInputStream(zipFile))) {
            try {
                byte[] buffer = new byte[1024 * 100];
                ZipEntry ze;
                while ((ze = zis.getNextEntry()) != null) {
                    String filename = ze.getName();
                    // Example: localDirectory "/tmp/r" and entry "Disks_full.info" give
                    // "/tmp/r/ReStOrEd-Disks_full.info". An entry name with a subdirectory needs
                    // that directory to exist already.
                    String restoredFullFileName = localDirectory + restorePrefixName + filename;
                    // Rejects entries such as "../x" that resolve outside the destination. The
                    // appended separator stops a sibling such as "/tmp/rX" from passing as
                    // "/tmp/r". A rejection aborts the whole extraction, and files already written
                    // stay on disk.
                    if (!new File(restoredFullFileName).getCanonicalPath().startsWith(destinationFolder.getCanonicalPath() + File.separator)) {
                        throw new IOException("Zip entry is outside of the destination folder: " + filename);
                    }
                    try (FileOutputStream fos = new FileOutputStream(restoredFullFileName)) {
                        int len;
                        // read returns -1 at the end of the current entry, not at the end of the
                        // archive.
                        while ((len = zis.read(buffer)) != -1) {
                            fos.write(buffer, 0, len);
                        }
                    }
                    // The key is the name as stored in the archive; the value is the prefixed full
                    // path. A repeated entry name overwrites both the file and the map value.
                    restoredFiles.put(filename, restoredFullFileName);
                }
                zis.closeEntry();
                zis.close();
            } catch (Throwable t) {
                throw t;
            } finally {
                if (zis != null) {
                    zis.close();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            // Callers must handle null. It is returned for any I/O failure, including a rejected
            // entry.
            return null;
        }
        return restoredFiles;
    }

    /**
     * Extracts with zip4j under the archive's own names, with no restore prefix. Failure is
     * reported only through the return value.
     */
    public static boolean UnzipFiles(String source, String destination) {

        boolean isunzipSuccessful = false;
        try {
            ZipFile zipFile = new ZipFile(source);
            zipFile.extractAll(destination);
            isunzipSuccessful = true;
        } catch (ZipException e) {
            e.printStackTrace();
            System.out.println("Unzipped Failed");
            isunzipSuccessful = false;
        }

        return isunzipSuccessful;
    }

    /**
     * Returns false if the specified file does not exist.
     */
    public static boolean isFilePresent(String fileName) {
        File f = new File(fileName);
        return f.exists();
    }

    /**
     * This function will take a list of file names and delete files in that particular directory
     * @param files - list of file names to be deleted
     * @param directory - path of the directory where files to be deleted
     */
    public static void deleteFile(List<String> files, String directory) {
        for (String file : files) {
            // The directory is joined without a separator, so it must already end with one.
            deleteFile(directory + file);
        }
    }


    public static void deleteFile(List<String> files) {
        for (String file : files) {
            deleteFile(file);
        }
    }

    /**
     * This function will take an array of file names and delete files in that particular directory
     * @param files - array of file names to be deleted
     * @param directory - path of the directory where files to be deleted
     */
    public static void deleteFile(String[] files, String directory) {
        for (String file : files) {
            // File.list returns bare names, so the directory given here must end with a separator.
            deleteFile(directory + file);
        }
    }

    /**
     * This function will delete a file specified by path in the fileName
     * @param fileName - file path to be deleted
     * @return always true, even if the deletion failed
     */
    public static boolean deleteFile(String fileName) {

        Path fpath = Paths.get(fileName);
        try {
            // A missing file is not an error. Other failures are only printed.
            Files.deleteIfExists(fpath);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Callers cannot detect a failed deletion from this value.
        return true;
    }

    /**
     * Writes a string to a specified file
     * @param outputString	String to be written to the file
     * @param fileName	Name of the file that will be created
     * @return: true if string is successfully written, false otherwise.
     */
    public static Boolean writeStringAsFile(String outputString, String fileName) {
        try {
            // Replaces any existing file and writes UTF-8.
            com.google.common.io.Files.write(outputString, new File(fileName), Charsets.UTF_8);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Returns null if the file cannot be read.
     */
    public static String readFileAsString(String fileName) {
        String fileContents = null;
        try {
            fileContents = com.google.common.io.Files.toString(new File(fileName), Charsets.UTF_8);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return fileContents;

    }


    /**
     * This function will take a directory and filter files with given extension in that directory
     * @param directoryLocation - absolute dir path
     * @param fileExtension - extension of files to be filtered
     * @return array of files in the given directory with given extension
     */
    public static String[] filterFilesInFolder_Extension(String directoryLocation, String fileExtension) {
        FileFilterExtension fileFilter = new FileFilterExtension(fileExtension);
        File parentDir = new File(directoryLocation);
        // File.list returns null when the directory does not exist or cannot be listed.
        return parentDir.list(fileFilter);
    }

    /**
     * This function is used to filter the restored files (names starting with the restore prefix)
     * from the list of files present in the folder
     *
     * @param directoryLocation - directory where the files are present
     *
     * @return - the matching files present in the folder
     */

    public static String[] filterFilesInFolder_Startwith(String directoryLocation) {

        FileFilterStartWith fileFilter = new FileFilterStartWith(restorePrefixName);
        File parentDir = new File(directoryLocation);
        return parentDir.list(fileFilter);
    }

    /**
     * This function is used to pick the diskinfo file with the highest incremental number
     * from the given diskinfo files
     *
     * @param files - list of extracted diskinfo files
     * @param localDirectory - directory where the diskinfo files are present
     *
     * @return - the diskinfo file to restore the VM
     */
    public static String getLatestDiskInfoFile(String[] files, String localDirectory) {
        String filename = null;
        int incrNum = 0;
        // A single file is returned without checking its name. An empty array returns null.
        if (files.length == 1) {
            return files[0];
        }
        for (String file : files) {
            // Full backups are never picked. If no incremental name qualifies, the result is null.
            if (file.equals("Disks_full.info")) {
                continue;
            } else {
                try {
                    // The captured text must parse as an int. Example: "Disks_incr12.info" gives
                    // 12. Unparsable numbers are swallowed and the file skipped. Only numbers
                    // above 0 are picked, and on a tie the earlier file wins.
                    Pattern pattern = Pattern.compile("Disks_incr(.*?).info");
                    Matcher match = pattern.matcher(file);
                    if (match.find()) {
                        int num = Integer.parseInt(match.group(1));
                        if (num > incrNum) {
                            incrNum = num;
                            filename = file;
                        }
                    }
                } catch (Exception e) {

                }
            }
        }
        return filename;
    }

    /**
     * Does nothing if the file is missing. Modifications are applied before removals, so a key in
     * both lists ends up removed.
     */
    public static void modifyRemoveValuesAndSavePropFile(String filename,
            HashMap<String, String> props_modify_lst, ArrayList<String> props_remove_lst) {
        if (!isFilePresent(filename)) {
            return;
        }
        Map<String, String> prop_map = readPropFileAsMap(filename);


        for (Map.Entry<String, String> prop_modify : props_modify_lst.entrySet()) {
            prop_map.put(prop_modify.getKey(), prop_modify.getValue());
        }
        for (String key_remove : props_remove_lst) {
            prop_map.remove(key_remove);
        }

        // Replacing the value of an existing key is not a structural change, so updating during
        // iteration is allowed.
        for (Map.Entry<String, String> prop : prop_map.entrySet()) {
            // Values keep the quotes they were read with. That is why the ISO test looks for a
            // closing quote and the replacements are quoted.
            if (prop.getKey().contains("ctkEnabled")) {
                prop_map.put(prop.getKey(), "\"FALSE\"");
            } else if (prop.getValue().endsWith(".iso\"")) {
                prop_map.put(prop.getKey(), "\"emptyBackingString\"");
            }
        }

        // An empty map leaves the file untouched.
        if (prop_map.size() > 0) {
            writePropFile(filename, prop_map);
        }
    }

    /**
     * This function takes two files with values in the format <key><delimiter>=<delimiter>value<newline>
     * <BR>
     * it merges the two: for keys present in both files the source value is used, except for
     * scsi/ide fileName keys and displayName, which keep the target value.
     * source keys missing from the target are added, except scsi/ide keys.
     * remaining target keys are appended and the result is written to the target file.
     * <BR>
     *
     * @param sourceVmx source vmx
     * @param targetVmx target vmx
     */

    protected static void ModifyTargetVmxWithSourceValues(String sourceVmx, String targetVmx) {

        // The cast relies on readPropFileAsMap returning a LinkedHashMap, which keeps file order.
        LinkedHashMap<String, String> sourceProps = (LinkedHashMap<String, String>) readPropFileAsMap(sourceVmx);
        LinkedHashMap<String, String> targetProps = (LinkedHashMap<String, String>) readPropFileAsMap(targetVmx);
        LinkedHashMap<String, String> toAdd = new LinkedHashMap<String, String>();
        Map.Entry<String, String> target;

        Iterator<Map.Entry<String, String>> it = sourceProps.entrySet().iterator();
        while (it.hasNext()) {
            boolean entryFound = false;
            Map.Entry<String, String> source = it.next();
            Iterator<Map.Entry<String, String>> itr = targetProps.entrySet().iterator();
            while (itr.hasNext()) {
                target = itr.next();
                // Keys match ignoring case, and the target's spelling is written. Only the first
                // match is used.
                if (target.getKey().equalsIgnoreCase(source.getKey())) {

                    // Disk backing paths always keep the target's value.
                    if (target.getKey().startsWith("scsi") && target.getKey().endsWith("fileName")) {
                        toAdd.put(target.getKey(), target.getValue());
                    } else if (target.getKey().startsWith("ide") && target.getKey().endsWith("fileName")) {
                        // CD/DVD drives: ISO backings are replaced with emptyBackingString.
                        if (target.getValue().compareTo("emptyBackingString") == 0
                                || target.getValue().compareTo("\"emptyBackingString\"") == 0) {
                            toAdd.put(target.getKey(), target.getValue());
                        } else
                            if (target.getValue().endsWith(".iso\"")) {
                                toAdd.put(target.getKey(), "\"emptyBackingString\"");
                            } else {
                                toAdd.put(target.getKey(), target.getValue());
                            }
                    } else
                        if (target.getKey().equalsIgnoreCase("displayName")) {
                            toAdd.put(target.getKey(), target.getValue());
                        } else {
                            toAdd.put(target.getKey(), source.getValue());
                        }
                    entryFound = true;
                    // Removing the matched target entry leaves only unmatched target keys for the
                    // final putAll.
                    itr.remove();
                    break;
                }
            }
            if (!entryFound) {
                // Unmatched source device keys are dropped, so no source-only devices reach the
                // target.
                if (source.getKey().startsWith("scsi") || source.getKey().startsWith("ide")) {
                    // if key is 'scsi***' or 'ide***', we are not adding it to target file.
                } else {
                    toAdd.put(source.getKey(), source.getValue());
                }
            }
            it.remove();
        }

        // Output order is source order for matched and added keys, followed by the remaining
        // target keys in their own order.
        toAdd.putAll(targetProps);

        writePropFile(targetVmx, toAdd);
    }

    private static void writePropFile(String filename, Map<String, String> prop_map) {
        String lineseparator = System.getProperty("line.separator");
        String delimiter = " = ";
        StringBuilder vmxStrBuilder = new StringBuilder();

        // The header starts with '#', so readPropFileAsMap skips it when the file is read again.
        vmxStrBuilder.append("#VM Restored by BDR @" +
                new SimpleDateFormat("yyyy/MM/dd hh:mm:ss a z Z").format(new Date())
                + lineseparator);

        // uuid.action is always set to "create" for the restored VM
        prop_map.put("uuid.action", "\"create\"");

        // The uuid.action put above changes the caller's map. A new key is appended last.
        for (Map.Entry<String, String> entry : prop_map.entrySet()) {
            vmxStrBuilder.append(entry.getKey() + delimiter + entry.getValue() + lineseparator);
        }

        // line.separator is "\r\n" on Windows, so normalising gives the same "\n" output on every
        // platform.
        writeStringAsFile(vmxStrBuilder.toString().replaceAll("\r\n", "\n"), filename);

    }

    /**
     * On an I/O error, returns whatever was read before it.
     */
    private static Map<String, String> readPropFileAsMap(String filename) {
        Map<String, String> map = new LinkedHashMap<String, String>();
        BufferedReader reader = null;

        try {
            reader = new BufferedReader(new FileReader(filename));
            String line;
            String delimiter = "=";

            while ((line = reader.readLine()) != null) {
                // A line is a comment only when '#' is its first character; an indented '#' line
                // is parsed.
                if (line.trim().length() == 0 || line.charAt(0) == '#') {
                    continue;
                }
                //vmx line eg:  key_1_with_some_value = except_this_Value_2
                int delimPosition = line.indexOf(delimiter);
                // Splits on the first '=', so values may contain '='. A non-blank line without '='
                // throws StringIndexOutOfBoundsException, which is not caught here. Example:
                // displayName = "vm1" gives the value "vm1" with its quotes.
                String key = line.substring(0, delimPosition).trim();
                String value = line.substring(delimPosition + 1).trim();
                map.put(key, value);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return map;
    }
}
