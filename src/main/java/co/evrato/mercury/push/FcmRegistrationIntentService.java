package co.evrato.mercury.push;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.sns.AmazonSNSClient;
import com.amazonaws.services.sns.model.CreatePlatformEndpointRequest;
import com.amazonaws.services.sns.model.CreatePlatformEndpointResult;
import com.amazonaws.services.sns.model.InvalidParameterException;
import com.amazonaws.services.sns.model.SetEndpointAttributesRequest;
import com.amazonaws.services.sns.model.SubscribeRequest;
import com.google.firebase.iid.FirebaseInstanceId;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Registers this device's FCM token as an SNS platform endpoint and subscribes it to a topic. SNS
 * settings come from the KEY_SNS_* extras, or for a token refresh, which has none, from the last
 * start that had them. Runs on the IntentService worker thread, so blocking
 * network calls are allowed here.
 */
public class FcmRegistrationIntentService extends IntentService {

    public static final String KEY_SNS_KEY = "key_sns_key";
    public static final String KEY_SNS_SECRET = "key_sns_secret";
    public static final String KEY_SNS_REGION = "key_sns_region";
    public static final String KEY_SNS_APP = "key_sns_app";
    public static final String KEY_SNS_TOPIC = "key_sns_topic";

    public FcmRegistrationIntentService() {
        super(FcmRegistrationIntentService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d(FcmRegistrationIntentService.class.getSimpleName(), "onHandleIntent intent=" + intent);
        try {

            SharedPreferences settings = getSharedPreferences(FcmRegistrationIntentService.class.getSimpleName(), MODE_PRIVATE);
            String snsKey = extra(settings, intent, KEY_SNS_KEY);
            String snsSecret = extra(settings, intent, KEY_SNS_SECRET);
            String snsRegion = extra(settings, intent, KEY_SNS_REGION);
            String snsApp = extra(settings, intent, KEY_SNS_APP);
            String snsTopic = extra(settings, intent, KEY_SNS_TOPIC);

            // Step 1, we pull the token from Firebase
            String token = FirebaseInstanceId.getInstance().getToken();

            // Step 2, we register the endpoint in SNS
            AmazonSNSClient sns = new AmazonSNSClient(new BasicAWSCredentials(snsKey, snsSecret));
            // Regions.fromName throws for an unknown name, which ends the whole registration in
            // the outer catch.
            sns.setRegion(Region.getRegion(Regions.fromName(snsRegion)));

            String endpointArn;
            try {
                CreatePlatformEndpointRequest cpeReq = new CreatePlatformEndpointRequest().withPlatformApplicationArn(snsApp).withToken(token);
                CreatePlatformEndpointResult cpeRes = sns.createPlatformEndpoint(cpeReq);
                endpointArn = cpeRes.getEndpointArn();
            } catch (InvalidParameterException ipe) {
                String message = ipe.getErrorMessage();
                // SNS rejects the create call when an endpoint for this token already exists with
                // different attributes. The existing ARN is read from the error message so the
                // flow can continue.
                Pattern p = Pattern.compile(".*Endpoint (arn:aws:sns[^ ]+) already exists with the same token.*");
                Matcher m = p.matcher(message);
                if (m.matches()) {
                    // The platform endpoint already exists for this token, but with additional custom data that SNS did not recognize
                    endpointArn = m.group(1);
                } else {
                    // Rethrow the exception, the input is actually bad
                    throw ipe;
                }
            }

            // Setting Token and Enabled again makes a reused or disabled endpoint active with the
            // current token.
            Map<String, String> endpointAttrs = new HashMap<String, String>();
            endpointAttrs.put("Token", token);
            endpointAttrs.put("Enabled", "true");
            SetEndpointAttributesRequest saeReq = new SetEndpointAttributesRequest().withEndpointArn(endpointArn).withAttributes(endpointAttrs);
            sns.setEndpointAttributes(saeReq);

            // Step 3, we subscribe
            SubscribeRequest subRequest = new SubscribeRequest(snsTopic, "application", endpointArn);
            sns.subscribe(subRequest);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static String extra(SharedPreferences settings, Intent intent, String key) {
        if (intent.hasExtra(key))
            settings.edit().putString(key, intent.getStringExtra(key)).apply();
        return settings.getString(key, null);
    }
}
