/*
 * Static helpers for sending a message to an Amazon SQS queue with Cognito identity-pool
 * credentials. initializeCognito builds the credentials provider, initializeSqs wraps it in an SQS
 * client for the given region, and sendMessage posts one message body to a queue URL; callers use
 * them in that order. Setting the xadpush.cognito.endpoint system property sends the identity
 * calls to that endpoint instead of the regional default.
 */
package jp.weldelor.Library;

import android.content.Context;

import com.amazonaws.AmazonServiceException;
import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.AnonymousAWSCredentials;
import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.cognitoidentity.AmazonCognitoIdentityClient;
import com.amazonaws.services.sqs.AmazonSQSClient;
import com.amazonaws.services.sqs.model.SendMessageRequest;

public class AwsUtil {
    public static CognitoCachingCredentialsProvider initializeCognito(Context context, String cognitoPoolId, Regions regions) {
        // -Dxadpush.cognito.endpoint=<url> points Cognito at another endpoint (a local stand-in).
        String endpoint = System.getProperty("xadpush.cognito.endpoint");
        if (endpoint != null) {
            AmazonCognitoIdentityClient identityClient = new AmazonCognitoIdentityClient(new AnonymousAWSCredentials(), new ClientConfiguration());
            // The region is set before the endpoint because setRegion also sets the endpoint, and
            // the explicit endpoint has to win.
            identityClient.setRegion(Region.getRegion(regions));
            identityClient.setEndpoint(endpoint);
            // The prebuilt identity client carries the custom endpoint; the other optional
            // arguments are left null.
            return new CognitoCachingCredentialsProvider(context, null, cognitoPoolId, null, null, identityClient, null);
        }
        CognitoCachingCredentialsProvider credentialsProvider
                = new CognitoCachingCredentialsProvider(
                    context,    // get the context for the current activity
                    cognitoPoolId,   // your identity pool id
                    regions   // regions
        );
        return credentialsProvider;
    }

    public static AmazonSQSClient initializeSqs(CognitoCachingCredentialsProvider credentialsProvider, Regions regions) {
        AmazonSQSClient sqs = new AmazonSQSClient(credentialsProvider);
        // Region.getRegion turns the Regions enum into the region whose endpoint the client sends
        // requests to.
        Region region = Region.getRegion(regions);
        sqs.setRegion(region);
        return sqs;
    }

    /**
     * Success always returns true. A service error is rethrown as a new AmazonServiceException
     * whose message is the original's toString, and client-side errors propagate unchanged.
     */
    public static boolean sendMessage(AmazonSQSClient sqs, String queueUrl, String message) throws AmazonServiceException {
        try {
            sqs.sendMessage(new SendMessageRequest(queueUrl, message));
            return true;
        } catch (AmazonServiceException ase) {
            throw new AmazonServiceException(ase.toString());
        }
    }
}
