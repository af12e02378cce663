package com.torrotix.air.notification.email.spooler;

import com.torrotix.air.notification.DefaultEmailLock;
import com.torrotix.air.notification.EmailLock;
import com.torrotix.air.notification.NotificationException;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * A worker thread that forwards email spooled on the file system.
 */
public class SpooledEmailCollector implements Runnable {

    private static Logger logger = Logger.getLogger(
            SpooledEmailCollector.class);

    private EmailSpoolManager spoolManager = null;
    /**
     * This is ten seconds in milliseconds, used both between scans and after an error.
     */
    private final long pause = 10*1000;
    private Thread thread = null;
    private volatile boolean running = true;
    private volatile boolean sleeping = false;
    private File workingDir = null;
    private ExecutorService executor;
    private int maxSendingThreads = 0;
    private File readyFile = null;
    private ErrorHandler errorHandler = new ErrorHandler();
    private EmailLock emailLock = null;

    /**
     * Constructor.
     * 
     * @param spoolManager object that manages the spool directory
     */
    SpooledEmailCollector(EmailSpoolManager spoolManager) {
        this.spoolManager = spoolManager;
        // This thread is never started. start() replaces it because it is not alive, so it exists
        // only to keep isAlive, stop and shutdown from seeing null.
        this.thread = new Thread(this, "Spooled email collector");
        
        this.workingDir = spoolManager.getWorkingDir();
        
        this.maxSendingThreads = spoolManager.getMaxSendingThreads();
        // maxSendingThreads must be at least 1, or the fixed pool constructor throws
        // IllegalArgumentException.
        this.executor = Executors.newFixedThreadPool(maxSendingThreads); 
        
        this.emailLock = DefaultEmailLock.getInstance();

        logger.debug("Configured");
    }
    
    SpooledEmailCollector(EmailSpoolManager spoolManager, EmailLock emailLock) {
        this(spoolManager);
        
        // This replaces the default lock that the delegated constructor installed.
        this.emailLock= emailLock;
    }

    /**
     * Thread code that constantly looks for new spooled emails (directories)
     * and dispatches them to be processed (i.e., sent over SMTP).
     */
    public void run() {
        // loop thread code when running
        while (running) {
            try {
                // The sleeping flag tells shutdown whether to interrupt the pause or to wait for
                // the current batch.
                sleeping = false;
                List<File> tempDirList = retrieveReadySpooledMails();
                // Only need to do work if some ready email found
                if (!tempDirList.isEmpty()) {
                    // Oldest first by last-modified time. Arrays.sort on objects is stable, so
                    // directories with equal times keep their listing order.
                    File[] sortedDirList = sortFilesAscendingByDate(tempDirList);
                    // The latch below counts one per directory. Every Emailer must count it down
                    // once, or await never returns.
                    logger.debug("Found " + tempDirList.size() 
                            + " email(s) to send");

                    // Create CountDownLatch that threads will signal upon
                    // completing sending of spooled email
                    CountDownLatch latch = 
                        new CountDownLatch(sortedDirList.length);

                    // Send all ready mail (or fail with a RuntimeException)
                    for (File dir : sortedDirList) {
                        try {
                            logger.debug("Sending email dispatched");
                            Emailer emailer = 
                                new Emailer(spoolManager.getEmailService(), 
                                             latch, 
                                             dir, 
                                             errorHandler, 
                                             emailLock);
                            // At most maxSendingThreads emailers run at once, and the rest queue
                            // in the pool.
                            this.executor.execute(emailer);
                        } catch (NotificationException e) {
                            // This leaves the batch through the generic catch below, which logs
                            // the error and pauses before the next scan.
                            throw new RuntimeException(
                                    "Mail has not been sent: "
                                    + e.getMessage(), e);
                        }
                    }
                    logger.debug("Waiting for all emails sent");
                    // block here until latch is counted down by sent emailers
                    latch.await(); 

                    // If there were any error, log them and move spool dirs
                    // from where they're retrieved to 'failed' directory
                    processErrors(errorHandler);
                }

                logger.debug("No email to send - sleeping for 10 s...");
                sleeping = true;

                Thread.sleep(pause);

            } catch (InterruptedException e) {
                // An interrupt during the pause or the latch wait ends the loop, because shutdown
                // clears running.
                shutdown();
            } catch (Exception e) {
                logger.error("Error in email collector", e);
                try {
                    sleeping = true;
                    Thread.sleep(pause);
                } catch (InterruptedException e2) {
                    shutdown();
                }
            }
        }

        if (logger != null) {
            logger.info("Finished");
        }
    }

    /**
     * Report on any errors.  Log how many messages failed, write an
     * error file into each failed spool dir and move it to the failed dir.
     *
     */
    private void processErrors(ErrorHandler errorHandler) {
        // Emailers add to these errors during the batch. The reset at the end makes the next batch
        // start empty.
        List<Error> errors = errorHandler.getErrors();
        if (!errors.isEmpty()) {
            logger.info("Sending errors: " + errors.size());

            // move spooled mail dirs that have not been sent to the failed dir
            String failedEmailDir = spoolManager.getFailedEmailDir()
                    .getAbsolutePath();
            for (Error error : errors) {
                // write the error file, then move spooled dir to failed dir
                File failedEmail = error.getSpooledEmailDir();
                try {
                    // The first line of the _error file is the failure time in epoch milliseconds,
                    // followed by the stack trace.
                    File errorFile = new File(failedEmail.getAbsolutePath()
                            + "/" + "_error");
                    errorFile.createNewFile();
                    Throwable throwable = error.getError();

                    PrintStream printStream = new PrintStream(errorFile);
                    printStream.println(error.getFailureDate().getTime());
                    throwable.printStackTrace(printStream);
                    printStream.close();

                    // The directory keeps its name under the failed dir. Once moved out of the
                    // working dir, it is no longer picked up by the scan.
                    failedEmail.renameTo(new File(failedEmailDir + "/"
                                                    + failedEmail.getName()));
                } catch (IOException e) {
                    // well get the email next time
                    // don't add a new error (no spooled mail to point to)
                }
            }
            logger.info("Failed emails moved to " + failedEmailDir);
        } else {
            logger.info("All emails sent successfully");
        }
        
        errorHandler.reset();
    }

    protected boolean isAlive() {
        return thread.isAlive();
    }

    /**
     * Utility function for sorting spooled email in ascending date order
     * 
     * @param filesToSort the files to sort
     * @return the sorted array
     */
    private File[] sortFilesAscendingByDate(List<File> filesToSort) {
        File[] files = filesToSort.toArray(new File[0]);
        // Longs are compared rather than subtracted. For example, 0 - 3000000000L cast to int
        // would overflow and give the wrong sign.
        Arrays.sort(files, new Comparator<File>() {
            public int compare(File o1, File o2) {
                if (o1.lastModified() < o2.lastModified()) {
                    return -1;
                } else if (o1.lastModified() 
                                > o2.lastModified()) {
                    return 1;
                } else {
                    return 0;
                }
            }
        });
        return files;
    }

    /**
     * Retrieve ready spooled email from the spool.
     * 
     * @return the spool dirs that contain a ready marker file
     */
    private List<File> retrieveReadySpooledMails() {
        List<File> tempDirList = new ArrayList<File>();
        FileFilter dirFilter = new FileFilter() {
            public boolean accept(File file) {
                return file.isDirectory();
            }
        };

        File[] allChildDirs = this.workingDir.listFiles(dirFilter);

        // Find all spooled email representations that are ready to send
        // (ready is a file)
        for (File dir : allChildDirs) {
            // A directory is queued only once its _ready marker exists, so a spool still being
            // written is skipped until a later scan.
            readyFile = new File(dir, "_ready");
            if (readyFile.exists()) {
                tempDirList.add(dir);
            }
        }
        return tempDirList;
    }

    public void start() {
        // A stopped thread cannot be restarted, so a fresh one is created. Calling this while the
        // collector is running does nothing.
        if (thread == null || !thread.isAlive()) {
            thread = new Thread(this, "Spooled email collector");
            thread.start();
            logger.info("Started");
        }
    }

    public void stop() {
        if (thread.isAlive()) {
            thread.interrupt();
            logger.info("Stopped");
        }
    }

    public void shutdown() {
        logger.info("Shutting down...");
        running = false;
        // While sleeping, an interrupt wakes the pause. Otherwise, a caller on another thread joins
        // the thread until its current batch ends; the collector thread itself does not join.
        if (sleeping) {
            stop();
        } else if (Thread.currentThread() != thread) {
            try {
                thread.join();
            } catch (InterruptedException e) {
            }
        }
        
        //shutdown Thread Executor
        logger.info("Shutting thread pool down...");
        // The pool accepts no new emailers, but queued and running ones still complete.
        this.executor.shutdown();
        
        if(!this.executor.isTerminated()) {
            int shutdownWait = 60;
            long start = System.currentTimeMillis();
            logger.info("Thread pool still active - awaiting shutdown for " + 
                        shutdownWait + " s...");
            try {
                // This waits up to 60 s. Running emailers are interrupted with shutdownNow only if
                // this wait is itself interrupted.
                this.executor.awaitTermination(shutdownWait, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                logger.error("Stopping thread pool", e);
                logger.info("Forcing thread pool shutdown");
                this.executor.shutdownNow();
            }        
            long stop = System.currentTimeMillis();
            // This is truncated to whole seconds, so 1999 ms is logged as 1.
            long time = (stop-start)/1000;
            logger.info("Thread pool terminated after " + time + " s");
        }
        else {
            logger.info("Thread pool terminated immediately");
        }
    }
}
