/*
 * Splits a file into numbered part files, copying it in 4096-byte buffers through a
 * RandomAccessFile. split rounds the part size down to a whole number of buffers, names each part
 * through buildPartName and reports percent done to the optional listener. Parts go beside the
 * input or into the target folder, and listPartFiles finds them again by the same tag pattern, so
 * the target folder should be the same when splitting and when deleting.
 */
package rsync;

import com.velronia.commons.util.logging.LoggingFW;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

import progress.JobProgressListener;
import util.FileUtils;
import util.RegexFileFilter;

/**
 * Mimics the way GNU/Linux 'split' command works.
 *
 */
public class FileSplitter {
  private JobProgressListener progressListener = null;
  private String targetFolder;
  private long offset = 0;
  /**
   * Shared by all instances; when true, split prints its decisions and counts to standard output.
   */
  public static boolean verbose = false;

  public FileSplitter (final JobProgressListener viewer) {
    this.progressListener = viewer;
    targetFolder = null;
  }

  /**
   * Rounds up: a 10,000-byte file with maxSize 4096 gives 2 full parts plus one for the 1,808
   * leftover bytes, so 3.
   */
  public int countParts (long inputFileSize, long maxSize) {
    int totalParts = (int) (inputFileSize / maxSize);

    // Adjust if there are residual bytes
    long lastPartSize = inputFileSize % maxSize;
    if (lastPartSize > 0)
      totalParts++;

    return totalParts;
  }

  /**
   * Builds names ending in tag + "_3of7". With no target folder, or an input name without a
   * parent, the part keeps the full input path; otherwise the bare file name goes into the target
   * folder, adding a separator only if the folder lacks one.
   */
  private String buildPartName (final String inputFileName, final String FileTag, int part, int totalParts) {
    String endingPart = FileTag + "_" + part + "of" + totalParts;

    if (targetFolder == null || targetFolder.length() == 0) {
      return inputFileName + endingPart;
    }

    // Get input file's parent folder
    File inputFileParent = new File (inputFileName).getParentFile();
    if (inputFileParent == null) {
      return inputFileName + endingPart;
    }

    else if (targetFolder.endsWith("\\") || targetFolder.endsWith("/"))
      return targetFolder + (new File (inputFileName)).getName() + endingPart;
    else
      return targetFolder + FileUtils.FILE_SEPARATOR + (new File (inputFileName)).getName() + endingPart;
  }

  private File[] listPartFiles (final String inputFileName, final String FileTag) {
    // Build a filter that lists files for the given FileTag
    RegexFileFilter filter = new RegexFileFilter(true);
    // Matches names ending in the tag, an underscore, digits, "of" and digits, as buildPartName
    // writes them; the backslash escapes the tag's first character.
    filter.setPattern ("(.)*\\" + FileTag + "_[\\d]+of[\\d]+\\z");

    if (targetFolder == null || targetFolder.length() == 0) {
      // The absolute path gives a bare file name a parent folder to list.
      return (new File (inputFileName)).getAbsoluteFile().getParentFile().listFiles(filter);
    }
    else {
      return ((new File (targetFolder)).listFiles(filter));
    }
  }

  public String getTargetFolder() {
    return targetFolder;
  }

  public void deletePartFiles (final String inputFileName, final String FileTag) {
    File[] candidates = listPartFiles (inputFileName, FileTag);

    for (int i = 0; i < candidates.length; i++)
      candidates[i].delete();
  }

  public void setTargetFolder(String targetFolder) {
    this.targetFolder = targetFolder;
  }

  /**
   *
   * @param inputFileName
   * @param maxSize
   * @param taskId
   * @return a list of files created by this method
   * @throws IOException
   */
  public List<File> split (final String inputFileName, long maxSize, final String taskId, int jobId, int maxParts) throws IOException {
    // Make sure max size is an even multiple of buffer size
    final int BUFF_SIZE = 4096;
    // A maxSize of 10,000 drops its 1,808-byte remainder and becomes 8,192.
    long modSize = maxSize % BUFF_SIZE;

    if (modSize > 0) {
      maxSize = maxSize - modSize;
      if (verbose) System.out.println("Max size modified to: " + maxSize);
    }

    File inputFile = new File (inputFileName);
    if (!inputFile.exists()) {
      if (verbose) System.out.println ("Input file not found. Cannot continue.");
      // Returns null, not an empty list, when the input is missing, maxParts is 0 or the file is
      // smaller than one part.
      return null;
    }

    if (maxParts == 0) {
      LoggingFW.log(30000, this, "Won't split anything. Max part is set to 0");
      return null;
    }

    // Get the length of the file
    long inputFileSize = inputFile.length ();

    // A file exactly one part long is still split, into a single part.
    if (maxSize > inputFileSize) {
      if (verbose) {
        System.out.println ("Input file is smaller than a part size. No need to split it.");
      }
      LoggingFW.log(30000, this, "File splitter called on a file that is smaller than max part size. No action taken.");
      return null;
    }

    // Count how many parts we're going to generate
    int totalParts = countParts (inputFileSize, maxSize);

    // Determine how many buffers per part
    int buffersPerPart = (int) (maxSize / BUFF_SIZE);

    // Last part size
    long lastPartSize = inputFileSize % maxSize;

    List<File> generatedFiles = new ArrayList<File>();

    if (verbose) {
      System.out.println ("Original file size: " + inputFileSize);
      System.out.println ("Total parts: " + totalParts);
      System.out.println ("Buffers per part: " + buffersPerPart);
      System.out.println ("Last part size: " + lastPartSize);
      System.out.println ("------------------------------");
    }

    RandomAccessFile fInput = new RandomAccessFile (inputFile, "r");
    byte[] buffer = new byte[BUFF_SIZE];

    // Initialize loop
    int currentPart = 1;
    int currentBuffer = 1;
    OutputStream output = null;
    boolean lastBufferEncountered = false;
    // A positive maxParts replaces the computed total in part names and stops the loop after that
    // many parts, leaving later bytes uncopied.
    if (maxParts > 0)
      totalParts = maxParts;
    long totalBytesReadSoFar = 0;

    do {
      if (currentBuffer == 1) {
        // This is the first buffer of a new part. Create a new output
        String partFileName = buildPartName (inputFileName, taskId, currentPart, totalParts);
        if (verbose)
          System.out.println ("Will create: " + partFileName);

        if (output != null)
          output.close();

        File newPartFile = new File (partFileName);
        generatedFiles.add (newPartFile);

        output = new BufferedOutputStream (new FileOutputStream(newPartFile));
      }

      // Read a buffer
      if (inputFileSize - totalBytesReadSoFar < BUFF_SIZE) {
        int bytesLeft = (int) (inputFileSize - totalBytesReadSoFar);
        fInput.readFully (buffer, 0, bytesLeft);
        lastBufferEncountered = true;
        totalBytesReadSoFar += bytesLeft;

        output.write (buffer, 0, bytesLeft);
      }
      else {
        fInput.readFully(buffer, 0, BUFF_SIZE);
        totalBytesReadSoFar += BUFF_SIZE;
        output.write (buffer);
      }

      // At a part's last buffer the loop stops if the part limit is reached or the input is used
      // up exactly; otherwise a new part starts.
      if (currentBuffer == buffersPerPart) {
        if ((maxParts > 0 && currentPart >= maxParts) || (totalBytesReadSoFar == inputFileSize)) {
          break;
        }

        else {
          currentPart++;
          currentBuffer = 1;
        }
      }
      else {
        currentBuffer++;
      }

      // Update progress bar every 50 buffers
      if (progressListener != null && totalBytesReadSoFar % (BUFF_SIZE * 50) == 0) {
        // For example, 409,600 of 1,000,000 bytes reports 40.
        int percentDone =  (int) (((double)totalBytesReadSoFar/inputFileSize) * 100);
        progressListener.updatePercentDone (jobId, percentDone);
      }

    } while (!lastBufferEncountered);

    if (progressListener != null) { // 100%
      progressListener.updatePercentDone (jobId, 100);
    }

    if (output != null)
      output.close();

    if (verbose) {
      System.out.println ("Total parts: " + currentPart);

      if (totalBytesReadSoFar == inputFileSize) {
        System.out.println ("Success");
      }
      else {
        System.out.println ("Error: bytes read does not match the file size");
      }
    }

    // Logs with a stack trace when the part count differs from the total and maxParts is negative,
    // or when more parts were made than expected.
    if (generatedFiles.size() != totalParts && (maxParts < 0 || generatedFiles.size () > totalParts)) {
      LoggingFW.log(30000, this
        , "Number of split files mismatch. Expected: " + totalParts + ", actual: " + generatedFiles.size()
          + ", File: " + inputFile.getAbsolutePath() + ", size: " + inputFile.length()
          + ", maxSize = " + maxSize + ", maxParts = " + maxParts
        , new Throwable());
    }

    fInput.close();
    return generatedFiles;
  }
}
