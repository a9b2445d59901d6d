/*
 * Sends the collected server metrics to a remote endpoint as a scheduled prioritized task, then
 * records when and what was sent. run() first waits for server start-up, then builds the request
 * through JSSMetricsHelper, posts it with JSSCommunicationRequest and logs the returned status
 * code. A failed send and a server that is still starting both schedule a new run through
 * JSSMetricsHelper.scheduleMetricsSubmission rather than retrying inline. A send that does not
 * throw stores the marshalled payload with the current time.
 */
package com.pelreren.jss.objects.metrics;

import com.pelreren.communication.beans.JAMFMessage;
import com.pelreren.communication.beans.JSSMetricsRequest;
import com.pelreren.communication.beans.RequestContent;
import com.pelreren.communication.beans.ResponseContent;
import com.pelreren.communication.beans.StatusCode;
import com.pelreren.jss.client.communication.JSSCommunicationRequest;
import com.pelreren.jss.server.initialization.InitializeServerThread;
import com.pelreren.jss.threading.PriorityRunnable;
import com.pelreren.jss.threading.ThreadPool;
import com.pelreren.jss.utils.JAMFNationUtils;
import com.pelreren.jss.utils.ServerUtils;

import java.util.GregorianCalendar;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.math.RandomUtils;
import org.apache.log4j.Logger;

public class JSSMetricsRunnable extends PriorityRunnable {
  private static Logger jamfLog = Logger.getLogger(JSSMetricsRunnable.class);
  /**
   * Settings object taken from the helper when the task is created; it decides whether the
   * development endpoint is used.
   */
  private JSSMetrics metrics = JSSMetricsHelper.getJSSMetrics();
  /**
   * Static, so it is shared by every instance; once it turns true it is never checked again.
   */
  private static boolean serverStarted = false;

  @Override
  public void run() {
    // Build out the Communications Joint obj to submit to JN
    RequestContent rc = null;
    JSSMetricsRequest jssr = null;

    String urlString = JAMFNationUtils.URL + "jnclientcomm/";

    boolean submissionFailed = false;

    // Nothing happens at all when the pool is shutting down or collection is switched off, and in
    // that case no further run is scheduled from here.
    if (!ThreadPool.shouldNotContinue() && JSSMetricsHelper.isCollectionEnabled()) {
      // While the server is still initializing, the task returns and tries again in exactly one
      // hour.
      if (!serverIsInitialized()) {
        rescheduleSubmission(true);
        return;
      } else {
        jamfLog.debug("Starting metrics submission thread");
      }

      try {
        if (metrics.isJnDev()) {
          urlString = "http://metrics-dev.example:8080/jnclientcomm/";
        }

        rc = JSSMetricsHelper.buildRequestContent();
        jssr = rc.getCommandData().getJssMetrics();

        JSSCommunicationRequest jscr = new JSSCommunicationRequest(rc, urlString);

        JAMFMessage msg = null;
        try {
          // A throw here is the only thing that sets the failure flag; a null message is not
          // treated as a failure.
          msg = jscr.writeMessage();
        } catch (Exception e) {
          jamfLog.error("The JSS could not submit anonymous metrics data to JN.", e);
          submissionFailed = true;
        }

        if (msg != null) {
          // Only the first content element of the reply is read, and its status is just logged, so
          // a non-success code still counts as a successful submission.
          ResponseContent responseContent = (ResponseContent) msg.getContent().get(0);
          StatusCode responseCode = responseContent.getStatus().getCode();
          jamfLog.debug("Response Code from JAMF Nation: " + responseCode);
        }
      } catch (Exception e) {
        jamfLog.error("The JSS could not submit anonymous metrics data to JN.", e);
      }

      if (submissionFailed) {
        rescheduleSubmission(false);
      } else {
        String actualMetricsData = "";
        jamfLog.debug("The JSS successfully submitted metrics data to JN");
        try {
          // If marshalling fails, the empty string stays in place and the submission time is
          // recorded anyway.
          actualMetricsData = JSSMetricsHelper.marshalJSSMetricsRequest(jssr);
        } catch (Exception e) {
          jamfLog.debug(e, e);
        }

        JSSMetricsHelper.updateLastSubmissionTime(new GregorianCalendar(), actualMetricsData);
      }
    }
  }

  private boolean serverIsInitialized() {
    if (!serverStarted) {
      // The server counts as started once the initializing flag attribute is missing from the
      // servlet context.
      serverStarted = ServerUtils.getContext().getAttribute(InitializeServerThread.FLAG_INITIALIZING_IN_PROGRESS) == null;
    }
    return serverStarted;
  }

  private void rescheduleSubmission(boolean serverStartup) {
    long nextRunMillis;
    if (serverStartup) {
      nextRunMillis = TimeUnit.HOURS.toMillis(1);
    } else {
      // nextInt(22) returns 0 to 21, so the delay is 1 to 22 hours; for example, 5 gives 6 hours,
      // or 21600000 ms, which spreads retries over most of a day.
      nextRunMillis = TimeUnit.HOURS.toMillis(1 + RandomUtils.nextInt(22));
    }
    jamfLog.debug("JN submission failed, rescheduling submission task for: " + nextRunMillis + "ms from now");
    JSSMetricsHelper.scheduleMetricsSubmission(nextRunMillis);
  }

}
