/*
 * Wraps the platform's HTTP endpoints as one asynchronous method each: every method builds an Ion
 * request against BASE_URL (or, for uploadFile, a URL the caller supplies) and returns before the
 * request finishes. Methods that use GET put URL-encoded values in a query string, while methods
 * that use POST send the values as form body fields. Every method except uploadFile shares one
 * routing rule in its callback: a transport exception goes to onFailure, a 400 status has its JSON
 * error fields passed to onError, and any other status has its body parsed by JSONTokener and
 * passed to onSuccess, with parse errors also going to onFailure. The class has no instance
 * fields, so nothing carries over between calls and callers hold values such as p_session
 * themselves. uploadFile stands apart, posting a multipart form with a file and reporting progress
 * and raw text through a SynqUploadHandler.
 */
package fm.synq.android.synqapi;

import android.content.Context;
import android.util.Log;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.ProgressCallback;
import com.koushikdutta.ion.Response;
import com.koushikdutta.ion.builder.Builders;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * This is the API to the SYNQ platform
 */
public class SynqAPI {

    /**
     * The trailing slash lets each method append a bare endpoint name directly, such as
     * clips__details. Endpoint names follow a resource__action pattern with a double underscore.
     * Dropping the slash would join the host and the endpoint name. The system property
     * synq.api.base_url points it at another server, such as the stand-in of stubs/synq-server.
     */
    private static final String BASE_URL = System.getProperty("synq.api.base_url", "https://api.fido.studio/");

    /**
     * Creates a human agent by posting username, email address and passphrase to
     * agents__create_human. Unlike most POST methods here it needs no p_session from an earlier
     * call. It returns at once, and the outcome arrives later through exactly one of onFailure,
     * onError or onSuccess on the given handler.
     */
    public void agentsCreateHuman(final SynqResponseHandler handler, String p_username, String p_email_address,
                                  String p_passphrase, Context context) {
        // create the request
        Ion.with(context)
                .load("POST", BASE_URL + "agents__create_human")
                .setBodyParameter("media-type", "application/json")
                .setBodyParameter("p_username", p_username)
                .setBodyParameter("p_email_address", p_email_address)
                .setBodyParameter("p_passphrase", p_passphrase)
                .asString()
                .withResponse()
                .setCallback(new FutureCallback<Response<String>>() {
                    // Ion invokes this with either an exception or a response once the request
                    // ends. The branches below map those onto the three handler methods, and the
                    // same body is used in every method of this class except uploadFile.
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        // Tested before result is touched, so a connection error, timeout or other
                        // transport problem is reported through onFailure without reading any
                        // headers or body.
                        if (e != null) {
                            handler.onFailure(e);
                        } else if (result.getHeaders().code() == 400) {
                            // Only status 400 counts as an API error. Any other code, such as 200,
                            // 401 or 500, skips this block and goes to the parse-and-succeed
                            // branch below.
                            try {
                                // nextValue reads one JSON value from the start of the body. An
                                // empty body makes it throw JSONException, which the catch below
                                // turns into onFailure.
                                Object json = new JSONTokener(result.getResult()).nextValue();
                                // Precondition of this cast: a 400 body must be a JSON object,
                                // since a top-level array, string or number is not a JSONObject.
                                JSONObject jsonObject = (JSONObject)json;
                                // The keys are read as Code, Name, Summary, Message and passed in
                                // that order. getString throws JSONException if any one is absent,
                                // so a partial error body never reaches onError.
                                handler.onError(jsonObject.getString("Code"), jsonObject.getString("Name"),
                                        jsonObject.getString("Summary"), jsonObject.getString("Message"));
                            } catch (JSONException e1) {
                                // An error body that cannot be parsed or that lacks a key surfaces
                                // as a failure carrying the JSONException, not as an API error.
                                handler.onFailure(e1);
                            }
                        } else {
                            // Reached for every status other than 400, so whatever the server sent
                            // with that status is handed on as a success once it parses.
                            try {
                                // The parsed value keeps its org.json type: a JSONObject for
                                // {...}, a JSONArray for [...], or a String, Boolean, Number or
                                // JSONObject.NULL for a bare value. Callers of onSuccess must
                                // check which one they received.
                                Object object = new JSONTokener(result.getResult()).nextValue();
                                handler.onSuccess(object);
                            } catch (JSONException e1) {
                                // Invalid JSON ends here instead of in onSuccess, including an
                                // empty body on a success status.
                                handler.onFailure(e1);
                            }
                        }
                    }
                });
    }

    /**
     * Reads one agent's details with GET, appending the session and agent ids as a query string
     * after the endpoint name. Both arguments must be non-null: URLEncoder.encode throws
     * NullPointerException on null, and that exception leaves this method directly, before any
     * request is made and not through the handler.
     */
    public void agentsDetails(final SynqResponseHandler handler, String p_session, String p_agent, Context context) {
        // Built before the Ion call so the finished query can be joined to BASE_URL and the
        // endpoint name in one concatenation.
        StringBuilder queryParameters = new StringBuilder();
        try {
            // The ? separates the path from the parameters. Without it, the encoded pairs would be
            // read as part of the endpoint path.
            queryParameters.append("?");
            // Values are form-encoded, so a space becomes + and reserved characters become %XX.
            // With p_session "s 1" and p_agent "a&b" the query is ?p_session=s+1&p_agent=a%26b,
            // which stops a literal & or = inside a value from splitting off a new parameter.
            queryParameters.append("p_session=" + URLEncoder.encode(p_session, "UTF-8"));
            // Only the values go through the encoder. The separator is added raw so the server
            // sees two distinct pairs.
            queryParameters.append("&");
            queryParameters.append("p_agent=" + URLEncoder.encode(p_agent, "UTF-8"));
        } catch(UnsupportedEncodingException e) {
            // UTF-8 is a charset that every Java platform must support, so this path is not
            // expected to run. If it did, the request would still go out with only the part of the
            // query built before the exception.
            Log.w("SynqAPI", "URL-encoding parameter failed: " + e.toString());
        }
        // create the request
        Ion.with(context)
                .load("GET", BASE_URL + "agents__details" + queryParameters)
                .asString()
                .withResponse()
                .setCallback(new FutureCallback<Response<String>>() {
                    // The routing is the same as in agentsCreateHuman. The GET and POST methods
                    // differ only in how the request is built.
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        if (e != null) {
                            handler.onFailure(e);
                        } else if (result.getHeaders().code() == 400) {
                            try {
                                Object json = new JSONTokener(result.getResult()).nextValue();
                                JSONObject jsonObject = (JSONObject)json;
                                handler.onError(jsonObject.getString("Code"), jsonObject.getString("Name"),
                                        jsonObject.getString("Summary"), jsonObject.getString("Message"));
                            } catch (JSONException e1) {
                                handler.onFailure(e1);
                            }
                        } else {
                            try {
                                Object object = new JSONTokener(result.getResult()).nextValue();
                                // No shape check happens here: the handler gets the raw parsed
                                // value, whatever its JSON type.
                                handler.onSuccess(object);
                            } catch (JSONException e1) {
                                handler.onFailure(e1);
                            }
                        }
                    }
                });
    }

    /**
     * Changes the email address of the session's agent by posting both values as form fields to
     * agents__set_email_address. They are set with setBodyParameter rather than pasted into the
     * URL, so no URLEncoder step is needed here and the address never appears in the request line.
     */
    public void agentsSetEmailAddress(final SynqResponseHandler handler, String p_session, String p_email_address, Context context) {
        // create the request
        Ion.with(context)
                .load("POST", BASE_URL + "agents__set_email_address")
                .setBodyParameter("media-type", "application/json")
                .setBodyParameter("p_session", p_session)
                .setBodyParameter("p_email_address", p_email_address)
                .asString()
                .withResponse()
                .setCallback(new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        if (e != null) {
                            handler.onFailure(e);
                        } else if (result.getHeaders().code() == 400) {
                            // An address the server rejects with status 400 reaches onError with
                            // the server's own Code and Message rather than as an exception.
                            try {
                                Object json = new JSONTokener(result.getResult()).nextValue();
                                JSONObject jsonObject = (JSONObject)json;
                                handler.onError(jsonObject.getString("Code"), jsonObject.getString("Name"),
                                        jsonObject.getString("Summary"), jsonObject.getString("Message"));
                            } catch (JSONException e1) {
                                handler.onFailure(e1);
                            }
                        } else {
                            // The body the update returns is parsed and passed on. An empty body
                            // on success goes to onFailure instead, because nextValue cannot read
                            // an empty string.
                            try {
                                Object object = new JSONTokener(result.getResult()).nextValue();
                                handler.onSuccess(object);
                            } catch (JSONException e1) {
                                handler.onFailure(e1);
                            }
                        }
                    }
                });
    }

    /**
     * Posts a new name for the session's agent to agents__set_name, sending p_session and p_name
     * as form fields. As in each POST method here, a field literally named media-type with the
     * value application/json travels in the body beside them; it is a form field, not an HTTP
     * header. The name is sent exactly as given, with no trimming or length check on this side.
     */
    public void agentsSetName(final SynqResponseHandler handler, String p_session, String p_name, Context context) {
        // create the request
        Ion.with(context)
                .load("POST", BASE_URL + "agents__set_name")
                .setBodyParameter("media-type", "application/json")
                .setBodyParameter("p_session", p_session)
                .setBodyParameter("p_name", p_name)
                .asString()
                .withResponse()
                .setCallback(new FutureCallback<Response<String>>() {
                    // The handler is captured per call, so two overlapping agentsSetName calls
                    // each report to the handler that was passed with them, in whatever order
                    // their responses arrive.
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        if (e != null) {
                            handler.onFailure(e);
                        } else if (result.getHeaders().code() == 400) {
                            try {
                                Object json = new JSONTokener(result.getResult()).nextValue();
                                JSONObject jsonObject = (JSONObject)json;
                                handler.onError(jsonObject.getString("Code"), jsonObject.getString("Name"),
                                        jsonObject.getString("Summary"), jsonObject.getString("Message"));
                            } catch (JSONException e1) {
                                handler.onFailure(e1);
                            }
                        } else {
                            try {
                                Object object = new JSONTokener(result.getResult()).nextValue();
                                handler.onSuccess(object);
                            } catch (JSONException e1) {
                                handler.onFailure(e1);
                            }
                        }
                    }
                });
    }

    /**
     * Posts the notification setting of the session's agent to agents__set_notify_connections. The
     * flag is typed as a String, so the caller chooses its text form and it is sent exactly as
     * given; nothing here converts or validates it.
     */
    public void agentsSetNotifyConnections(final SynqResponseHandler handler, String p_session,
                                           String p_notify_connections, Context context) {
        // create the request
        Ion.with(context)
                .load("POST", BASE_URL + "agents__set_notify_connections")
                .setBodyParameter("media-type", "application/json")
                .setBodyParameter("p_session", p_session)
                .setBodyParameter("p_notify_connections", p_notify_connections)
                .asString()
                .withResponse()
                .setCallback(new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        if (e != null) {
                            handler.onFailure(e);
                        } else if (result.getHeaders().code() == 400) {
                            try {
                                Object json = new JSONTokener(result.getResult()).nextValue();
                                JSONObject jsonObject = (JSONObject)json;
                                // A value the server refuses with status 400 is unpacked into the
                                // four error strings. The same reply under any other status would
                                // be treated as a success body instead.
                                handler.onError(jsonObject.getString("Code"), jsonObject.getString("Name"),
                                        jsonObject.getString("Summary"), jsonObject.getString("Message"));
                            } catch (JSONException e1) {
                                handler.onFailure(e1);
                            }
                        } else {
                            try {
                                Object object = new JSONTokener(result.getResult()).nextValue();
                                handler.onSuccess(object);
                            } catch (JSONException e1) {
                                handler.onFailure(e1);
                            }
                        }
                    }
                });
    }

    /**
     * Posts a new passphrase for the session's agent to agents__set_passphrase. The passphrase
     * goes in the form body, not the query string, so it is not part of the request URL.
     */
    public void agentsSetPassphrase(final SynqResponseHandler handler, String p_session, String p_passphrase, Context context) {
        // create the request
        Ion.with(context)
                .load("POST", BASE_URL + "agents__set_passphrase")
                .setBodyParameter("media-type", "application/json")
                .setBodyParameter("p_session", p_session)
                .setBodyParameter("p_passphrase", p_passphrase)
                .asString()
                .withResponse()
                .setCallback(new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        if (e != null) {
                            handler.onFailure(e);
                        } else if (result.getHeaders().code() == 400) {
                            try {
                                Object json = new JSONTokener(result.getResult()).nextValue();
                                JSONObject jsonObject = (JSONObject)json;
                                // The four strings come straight from the server's JSON, and
                                // nothing here maps them to local messages.
                                handler.onError(jsonObject.getString("Code"), jsonObject.getString("Name"),
                                        jsonObject.getString("Summary"), jsonObject.getString("Message"));
                            } catch (JSONException e1) {
                                handler.onFailure(e1);
                            }
                        } else {
                            try {
                                Object object = new JSONTokener(result.getResult()).nextValue();
                                handler.onSuccess(object);
                            } catch (JSONException e1) {
                                handler.onFailure(e1);
                            }
                        }
                    }
                });
    }

    /**
     * Registers a clip by posting the session plus beginning, duration, location and file id to
     * clips__create. All five values are Strings sent as given, so their formats are whatever the
     * server accepts. This method neither parses nor checks them, and a value the server rejects
     * with status 400 is routed to onError.
     */
    public void clipsCreate(final SynqResponseHandler handler, String p_session, String p_beginning,
                            String p_duration, String p_location, String p_file_id, Context context) {
        // create the request
        Ion.with(context)
                .load("POST", BASE_URL + "clips__create")
                .setBodyParameter("media-type", "application/json")
                .setBodyParameter("p_session", p_session)
                .setBodyParameter("p_beginning", p_beginning)
                .setBodyParameter("p_duration", p_duration)
                .setBodyParameter("p_location", p_location)
                .setBodyParameter("p_file_id", p_file_id)
                .asString()
                .withResponse()
                .setCallback(new FutureCallback<Response<String>>() {
                    // Runs after the request ends, normally well after clipsCreate has returned,
                    // so an exception thrown by onSuccess or onError does not reach the code that
                    // called clipsCreate.
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        if (e != null) {
                            handler.onFailure(e);
                        } else if (result.getHeaders().code() == 400) {
                            try {
                                Object json = new JSONTokener(result.getResult()).nextValue();
                                JSONObject jsonObject = (JSONObject)json;
                                handler.onError(jsonObject.getString("Code"), jsonObject.getString("Name"),
                                        jsonObject.getString("Summary"), jsonObject.getString("Message"));
                            } catch (JSONException e1) {
                                handler.onFailure(e1);
                            }
                        } else {
                            try {
                                // The class stores nothing between calls, so any value from this
                                // response that a later call needs must be read out of the parsed
                                // object by the caller.
                                Object object = new JSONTokener(result.getResult()).nextValue();
                                handler.onSuccess(object);
                            } catch (JSONException e1) {
                                handler.onFailure(e1);
                            }
                        }
                    }
                });
    }

    /**
     * Fetches one clip with GET, sending p_session and then p_clip in the query. With p_session
     * "ab" and p_clip "c/d" the URL is BASE_URL + clips__details?p_session=ab&p_clip=c%2Fd,
     * because URLEncoder escapes / as %2F so that it cannot act as a path separator.
     */
    public void clipsDetails(final SynqResponseHandler handler, String p_session, String p_clip, Context context) {
        StringBuilder queryParameters = new StringBuilder();
        try {
            queryParameters.append("?");
            queryParameters.append("p_session=" + URLEncoder.encode(p_session, "UTF-8"));
            queryParameters.append("&");
            // Pairs are appended in a fixed order, session first. Reordering them changes only the
            // text of the URL, not which parameters are sent.
            queryParameters.append("p_clip=" + URLEncoder.encode(p_clip, "UTF-8"));
        } catch(UnsupportedEncodingException e) {
            // On this path the query may hold just the ? or the first pair, and the request below
            // is still sent.
            Log.w("SynqAPI", "URL-encoding parameter failed: " + e.toString());
        }
        // create the request
        Ion.with(context)
                .load("GET", BASE_URL + "clips__details" + queryParameters)
                .asString()
                .withResponse()
                .setCallback(new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        if (e != null) {
                            handler.onFailure(e);
                        } else if (result.getHeaders().code() == 400) {
                            try {
                                Object json = new JSONTokener(result.getResult()).nextValue();
                                JSONObject jsonObject = (JSONObject)json;
                                handler.onError(jsonObject.getString("Code"), jsonObject.getString("Name"),
                                        jsonObject.getString("Summary"), jsonObject.getString("Message"));
                            } catch (JSONException e1) {
                                handler.onFailure(e1);
                            }
                        } else {
                            try {
                                Object object = new JSONTokener(result.getResult()).nextValue();
                                handler.onSuccess(object);
                            } catch (JSONException e1) {
                                handler.onFailure(e1);
                            }
                        }
                    }
                });
    }

    /**
     * Lists the jobs of one clip with GET on clips__jobs, using the same p_session and p_clip
     * query as clipsDetails. A null value for either argument throws NullPointerException from the
     * encoder before any request goes out, so callers need non-null values.
     */
    public void clipsJobs(final SynqResponseHandler handler, String p_session, String p_clip, Context context) {
        StringBuilder queryParameters = new StringBuilder();
        try {
            queryParameters.append("?");
            queryParameters.append("p_session=" + URLEncoder.encode(p_session, "UTF-8"));
            queryParameters.append("&");
            queryParameters.append("p_clip=" + URLEncoder.encode(p_clip, "UTF-8"));
        } catch(UnsupportedEncodingException e) {
            Log.w("SynqAPI", "URL-encoding parameter failed: " + e.toString());
        }
        // create the request
        Ion.with(context)
                .load("GET", BASE_URL + "clips__jobs" + queryParameters)
                .asString()
                .withResponse()
                .setCallback(new FutureCallback<Response<String>>() {
                    // As in every method here, the order of checks is transport exception first,
                    // then status 400, then parsing. Moving the status check ahead of the
                    // exception check would read a response that may not exist.
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        if (e != null) {
                            handler.onFailure(e);
                        } else if (result.getHeaders().code() == 400) {
                            try {
                                Object json = new JSONTokener(result.getResult()).nextValue();
                                JSONObject jsonObject = (JSONObject)json;
                                handler.onError(jsonObject.getString("Code"), jsonObject.getString("Name"),
                                        jsonObject.getString("Summary"), jsonObject.getString("Message"));
                            } catch (JSONException e1) {
                                handler.onFailure(e1);
                            }
                        } else {
                            try {
                                // nextValue accepts an array as well as an object at the top
                                // level, so a list-shaped body reaches onSuccess as a JSONArray.
                                Object object = new JSONTokener(result.getResult()).nextValue();
                                handler.onSuccess(object);
                            } catch (JSONException e1) {
                                handler.onFailure(e1);
                            }
                        }
                    }
                });
    }

    /**
     * Lists clips for the given session with GET on clips__mine. The query holds a single pair, so
     * with p_session "x y" the URL ends in clips__mine?p_session=x+y and no & is added.
     */
    public void clipsMine(final SynqResponseHandler handler, String p_session, Context context) {
        StringBuilder queryParameters = new StringBuilder();
        try {
            queryParameters.append("?");
            // A single pair needs no separator. Adding a second parameter would need an & before
            // it, as in the two-parameter methods.
            queryParameters.append("p_session=" + URLEncoder.encode(p_session, "UTF-8"));
        } catch(UnsupportedEncodingException e) {
            Log.w("SynqAPI", "URL-encoding parameter failed: " + e.toString());
        }
        // create the request
        Ion.with(context)
                .load("GET", BASE_URL + "clips__mine" + queryParameters)
                .asString()
                .withResponse()
                .setCallback(new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        if (e != null) {
                            handler.onFailure(e);
                        } else if (result.getHeaders().code() == 400) {
                            try {
                                Object json = new JSONTokener(result.getResult()).nextValue();
                                JSONObject jsonObject = (JSONObject)json;
                                handler.onError(jsonObject.getString("Code"), jsonObject.getString("Name"),
                                        jsonObject.getString("Summary"), jsonObject.getString("Message"));
                            } catch (JSONException e1) {
                                handler.onFailure(e1);
                            }
                        } else {
                            try {
                                Object object = new JSONTokener(result.getResult()).nextValue();
                                handler.onSuccess(object);
                            } catch (JSONException e1) {
                                handler.onFailure(e1);
                            }
                        }
                    }
                });
    }

    /**
     * Fetches a clip's playlist with GET on clips__playlist, using only p_clip. Unlike most GET
     * methods here it sends no p_session, so it can be called without a session value. With p_clip
     * "c 1" the URL ends in clips__playlist?p_clip=c+1.
     */
    public void clipsPlaylist(final SynqResponseHandler handler, String p_clip, Context context) {
        StringBuilder queryParameters = new StringBuilder();
        try {
            // The ? is needed even for one parameter. Without it the URL would read
            // clips__playlistp_clip=..., which is a different endpoint name.
            queryParameters.append("?");
            queryParameters.append("p_clip=" + URLEncoder.encode(p_clip, "UTF-8"));
        } catch(UnsupportedEncodingException e) {
            Log.w("SynqAPI", "URL-encoding parameter failed: " + e.toString());
        }
        // create the request
        Ion.with(context)
                .load("GET", BASE_URL + "clips__playlist" + queryParameters)
                .asString()
                .withResponse()
                .setCallback(new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        if (e != null) {
                            handler.onFailure(e);
                        } else if (result.getHeaders().code() == 400) {
                            try {
                                Object json = new JSONTokener(result.getResult()).nextValue();
                                JSONObject jsonObject = (JSONObject)json;
                                handler.onError(jsonObject.getString("Code"), jsonObject.getString("Name"),
                                        jsonObject.getString("Summary"), jsonObject.getString("Message"));
                            } catch (JSONException e1) {
                                handler.onFailure(e1);
                            }
                        } else {
                            try {
                                Object object = new JSONTokener(result.getResult()).nextValue();
                                handler.onSuccess(object);
                            } catch (JSONException e1) {
                                handler.onFailure(e1);
                            }
                        }
                    }
                });
    }

    /**
     * Runs an exact query with GET on clips__query_exact, sending p_session, p_query and p_moment
     * in that order. The query text is encoded like any other value, so p_query "red car" becomes
     * p_query=red+car and the server receives the original words after decoding.
     */
    public void clipsQueryExact(final SynqResponseHandler handler, String p_session, String p_query, String p_moment,
                                Context context) {
        StringBuilder queryParameters = new StringBuilder();
        try {
            queryParameters.append("?");
            queryParameters.append("p_session=" + URLEncoder.encode(p_session, "UTF-8"));
            queryParameters.append("&");
            // Free-form query text is where encoding matters most: a + typed by the user is sent
            // as %2B, so the server does not mistake it for an encoded space.
            queryParameters.append("p_query=" + URLEncoder.encode(p_query, "UTF-8"));
            queryParameters.append("&");
            queryParameters.append("p_moment=" + URLEncoder.encode(p_moment, "UTF-8"));
        } catch(UnsupportedEncodingException e) {
            // All three appends share one try block, so a failure there drops every pair from the
            // one being encoded onward.
            Log.w("SynqAPI", "URL-encoding parameter failed: " + e.toString());
        }
        // create the request
        Ion.with(context)
                .load("GET", BASE_URL + "clips__query_exact" + queryParameters)
                .asString()
                .withResponse()
                .setCallback(new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        if (e != null) {
                            handler.onFailure(e);
                        } else if (result.getHeaders().code() == 400) {
                            try {
                                Object json = new JSONTokener(result.getResult()).nextValue();
                                JSONObject jsonObject = (JSONObject)json;
                                handler.onError(jsonObject.getString("Code"), jsonObject.getString("Name"),
                                        jsonObject.getString("Summary"), jsonObject.getString("Message"));
                            } catch (JSONException e1) {
                                handler.onFailure(e1);
                            }
                        } else {
                            try {
                                Object object = new JSONTokener(result.getResult()).nextValue();
                                handler.onSuccess(object);
                            } catch (JSONException e1) {
                                handler.onFailure(e1);
                            }
                        }
                    }
                });
    }

    /**
     * Reads the tags on a clip with GET on clips__tags. The query carries session, organisation
     * and clip, so the organisation is sent along with the clip. For p_organisation "org 1" the
     * pair is p_organisation=org+1.
     */
    public void clipsTags(final SynqResponseHandler handler, String p_session, String p_organisation, String p_clip,
                          Context context) {
        StringBuilder queryParameters = new StringBuilder();
        try {
            queryParameters.append("?");
            queryParameters.append("p_session=" + URLEncoder.encode(p_session, "UTF-8"));
            queryParameters.append("&");
            queryParameters.append("p_organisation=" + URLEncoder.encode(p_organisation, "UTF-8"));
            queryParameters.append("&");
            queryParameters.append("p_clip=" + URLEncoder.encode(p_clip, "UTF-8"));
        } catch(UnsupportedEncodingException e) {
            Log.w("SynqAPI", "URL-encoding parameter failed: " + e.toString());
        }
        // create the request
        Ion.with(context)
                .load("GET", BASE_URL + "clips__tags" + queryParameters)
                .asString()
                .withResponse()
                .setCallback(new FutureCallback<Response<String>>() {
                    // The routing here matches the other methods, so one handler implementation
                    // can serve clipsTags results as well as those of any other call.
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        if (e != null) {
                            handler.onFailure(e);
                        } else if (result.getHeaders().code() == 400) {
                            try {
                                Object json = new JSONTokener(result.getResult()).nextValue();
                                JSONObject jsonObject = (JSONObject)json;
                                handler.onError(jsonObject.getString("Code"), jsonObject.getString("Name"),
                                        jsonObject.getString("Summary"), jsonObject.getString("Message"));
                            } catch (JSONException e1) {
                                handler.onFailure(e1);
                            }
                        } else {
                            try {
                                Object object = new JSONTokener(result.getResult()).nextValue();
                                handler.onSuccess(object);
                            } catch (JSONException e1) {
                                handler.onFailure(e1);
                            }
                        }
                    }
                });
    }

    /**
     * Adds a tag to a clip by posting session, organisation, clip and tag to clips__tags_add. It
     * mirrors clipsTagsRemove, which takes the same four arguments in the same order and differs
     * only in the endpoint.
     */
    public void clipsTagsAdd(final SynqResponseHandler handler, String p_session, String p_organisation, String p_clip,
                             String p_tag, Context context) {
        // create the request
        Ion.with(context)
                .load("POST", BASE_URL + "clips__tags_add")
                .setBodyParameter("media-type", "application/json")
                .setBodyParameter("p_session", p_session)
                .setBodyParameter("p_organisation", p_organisation)
                .setBodyParameter("p_clip", p_clip)
                .setBodyParameter("p_tag", p_tag)
                .asString()
                .withResponse()
                .setCallback(new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        if (e != null) {
                            handler.onFailure(e);
                        } else if (result.getHeaders().code() == 400) {
                            try {
                                // A duplicate or invalid tag, if the server rejects it with status
                                // 400, is reported through onError rather than onFailure.
                                Object json = new JSONTokener(result.getResult()).nextValue();
                                JSONObject jsonObject = (JSONObject)json;
                                handler.onError(jsonObject.getString("Code"), jsonObject.getString("Name"),
                                        jsonObject.getString("Summary"), jsonObject.getString("Message"));
                            } catch (JSONException e1) {
                                handler.onFailure(e1);
                            }
                        } else {
                            try {
                                Object object = new JSONTokener(result.getResult()).nextValue();
                                handler.onSuccess(object);
                            } catch (JSONException e1) {
                                handler.onFailure(e1);
                            }
                        }
                    }
                });
    }

    /**
     * Removes a tag from a clip by posting the same four form fields as clipsTagsAdd to
     * clips__tags_remove. It uses POST, not an HTTP DELETE, like every write in this class.
     */
    public void clipsTagsRemove(final SynqResponseHandler handler, String p_session, String p_organisation,
                                String p_clip, String p_tag, Context context) {
        // create the request
        Ion.with(context)
                .load("POST", BASE_URL + "clips__tags_remove")
                .setBodyParameter("media-type", "application/json")
                .setBodyParameter("p_session", p_session)
                .setBodyParameter("p_organisation", p_organisation)
                .setBodyParameter("p_clip", p_clip)
                .setBodyParameter("p_tag", p_tag)
                .asString()
                .withResponse()
                .setCallback(new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        if (e != null) {
                            handler.onFailure(e);
                        } else if (result.getHeaders().code() == 400) {
                            try {
                                // Removing a tag the server does not know is handled only through
                                // the status it replies with: a 400 lands in onError, and any
                                // other code lands in the success branch.
                                Object json = new JSONTokener(result.getResult()).nextValue();
                                JSONObject jsonObject = (JSONObject)json;
                                handler.onError(jsonObject.getString("Code"), jsonObject.getString("Name"),
                                        jsonObject.getString("Summary"), jsonObject.getString("Message"));
                            } catch (JSONException e1) {
                                handler.onFailure(e1);
                            }
                        } else {
                            try {
                                Object object = new JSONTokener(result.getResult()).nextValue();
                                handler.onSuccess(object);
                            } catch (JSONException e1) {
                                handler.onFailure(e1);
                            }
                        }
                    }
                });
    }

    /**
     * Posts session and clip to clips__upload_file. It sends only these two ids and no file data,
     * and it talks to BASE_URL, whereas uploadFile posts the actual bytes to a URL the caller
     * supplies.
     */
    public void clipsUploadFile(final SynqResponseHandler handler, String p_session, String p_clip, Context context) {
        // create the request
        Ion.with(context)
                .load("POST", BASE_URL + "clips__upload_file")
                .setBodyParameter("media-type", "application/json")
                .setBodyParameter("p_session", p_session)
                .setBodyParameter("p_clip", p_clip)
                .asString()
                .withResponse()
                .setCallback(new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        if (e != null) {
                            handler.onFailure(e);
                        } else if (result.getHeaders().code() == 400) {
                            try {
                                Object json = new JSONTokener(result.getResult()).nextValue();
                                JSONObject jsonObject = (JSONObject)json;
                                handler.onError(jsonObject.getString("Code"), jsonObject.getString("Name"),
                                        jsonObject.getString("Summary"), jsonObject.getString("Message"));
                            } catch (JSONException e1) {
                                handler.onFailure(e1);
                            }
                        } else {
                            try {
                                Object object = new JSONTokener(result.getResult()).nextValue();
                                // This class does not pass the response on to uploadFile, so the
                                // caller must pick the values it needs out of the parsed object
                                // and supply them as arguments there.
                                handler.onSuccess(object);
                            } catch (JSONException e1) {
                                handler.onFailure(e1);
                            }
                        }
                    }
                });
    }

    /**
     * Creates a connection by posting session, clip and moment to connections__create. The same
     * p_clip and p_moment pair is also taken by the delete, details, messages, messages-add and
     * set-title methods, while connectionsMine and connectionsSuggestions take only the session.
     */
    public void connectionsCreate(final SynqResponseHandler handler, String p_session, String p_clip, String p_moment,
                                  Context context) {
        // create the request
        Ion.with(context)
                .load("POST", BASE_URL + "connections__create")
                .setBodyParameter("media-type", "application/json")
                .setBodyParameter("p_session", p_session)
                .setBodyParameter("p_clip", p_clip)
                .setBodyParameter("p_moment", p_moment)
                .asString()
                .withResponse()
                .setCallback(new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        if (e != null) {
                            // If the create request never completes, onFailure fires and no body
                            // is parsed. Nothing here retries, so any retry is left to the caller.
                            handler.onFailure(e);
                        } else if (result.getHeaders().code() == 400) {
                            try {
                                Object json = new JSONTokener(result.getResult()).nextValue();
                                JSONObject jsonObject = (JSONObject)json;
                                handler.onError(jsonObject.getString("Code"), jsonObject.getString("Name"),
                                        jsonObject.getString("Summary"), jsonObject.getString("Message"));
                            } catch (JSONException e1) {
                                handler.onFailure(e1);
                            }
                        } else {
                            try {
                                Object object = new JSONTokener(result.getResult()).nextValue();
                                handler.onSuccess(object);
                            } catch (JSONException e1) {
                                handler.onFailure(e1);
                            }
                        }
                    }
                });
    }

    /**
     * Deletes a connection by posting session, clip and moment to connections__delete, with the
     * same arguments as connectionsCreate. The removal is requested with POST and form fields
     * rather than an HTTP DELETE.
     */
    public void connectionsDelete(final SynqResponseHandler handler, String p_session, String p_clip, String p_moment,
                                  Context context) {
        // create the request
        Ion.with(context)
                .load("POST", BASE_URL + "connections__delete")
                .setBodyParameter("media-type", "application/json")
                .setBodyParameter("p_session", p_session)
                .setBodyParameter("p_clip", p_clip)
                .setBodyParameter("p_moment", p_moment)
                .asString()
                .withResponse()
                .setCallback(new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        if (e != null) {
                            handler.onFailure(e);
                        } else if (result.getHeaders().code() == 400) {
                            try {
                                Object json = new JSONTokener(result.getResult()).nextValue();
                                JSONObject jsonObject = (JSONObject)json;
                                handler.onError(jsonObject.getString("Code"), jsonObject.getString("Name"),
                                        jsonObject.getString("Summary"), jsonObject.getString("Message"));
                            } catch (JSONException e1) {
                                handler.onFailure(e1);
                            }
                        } else {
                            try {
                                Object object = new JSONTokener(result.getResult()).nextValue();
                                // A successful delete still needs a parseable JSON body. An empty
                                // reply is reported as onFailure even if the server acted on the
                                // request.
                                handler.onSuccess(object);
                            } catch (JSONException e1) {
                                handler.onFailure(e1);
                            }
                        }
                    }
                });
    }

    /**
     * Fetches one connection with GET on connections__details, encoding session, clip and moment
     * into the query. With p_clip "c1" and p_moment "m 2" the URL ends in &p_clip=c1&p_moment=m+2
     * after the session pair.
     */
    public void connectionsDetails(final SynqResponseHandler handler, String p_session, String p_clip,
                                   String p_moment, Context context) {
        StringBuilder queryParameters = new StringBuilder();
        try {
            queryParameters.append("?");
            queryParameters.append("p_session=" + URLEncoder.encode(p_session, "UTF-8"));
            queryParameters.append("&");
            queryParameters.append("p_clip=" + URLEncoder.encode(p_clip, "UTF-8"));
            queryParameters.append("&");
            queryParameters.append("p_moment=" + URLEncoder.encode(p_moment, "UTF-8"));
        } catch(UnsupportedEncodingException e) {
            // If this warning is logged, the query may be missing the clip or moment pair, and the
            // server answers for whatever parameters did arrive.
            Log.w("SynqAPI", "URL-encoding parameter failed: " + e.toString());
        }
        // create the request
        Ion.with(context)
                .load("GET", BASE_URL + "connections__details" + queryParameters)
                .asString()
                .withResponse()
                .setCallback(new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        if (e != null) {
                            handler.onFailure(e);
                        } else if (result.getHeaders().code() == 400) {
                            try {
                                Object json = new JSONTokener(result.getResult()).nextValue();
                                JSONObject jsonObject = (JSONObject)json;
                                handler.onError(jsonObject.getString("Code"), jsonObject.getString("Name"),
                                        jsonObject.getString("Summary"), jsonObject.getString("Message"));
                            } catch (JSONException e1) {
                                handler.onFailure(e1);
                            }
                        } else {
                            try {
                                Object object = new JSONTokener(result.getResult()).nextValue();
                                handler.onSuccess(object);
                            } catch (JSONException e1) {
                                handler.onFailure(e1);
                            }
                        }
                    }
                });
    }

    /**
     * Lists the messages of a connection with GET on connections__messages. It uses exactly the
     * query layout of connectionsDetails, and only the endpoint name differs.
     */
    public void connectionsMessages(final SynqResponseHandler handler, String p_session, String p_clip,
                                    String p_moment, Context context) {
        StringBuilder queryParameters = new StringBuilder();
        try {
            queryParameters.append("?");
            queryParameters.append("p_session=" + URLEncoder.encode(p_session, "UTF-8"));
            queryParameters.append("&");
            queryParameters.append("p_clip=" + URLEncoder.encode(p_clip, "UTF-8"));
            queryParameters.append("&");
            queryParameters.append("p_moment=" + URLEncoder.encode(p_moment, "UTF-8"));
        } catch(UnsupportedEncodingException e) {
            Log.w("SynqAPI", "URL-encoding parameter failed: " + e.toString());
        }
        // create the request
        Ion.with(context)
                .load("GET", BASE_URL + "connections__messages" + queryParameters)
                .asString()
                .withResponse()
                .setCallback(new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        if (e != null) {
                            handler.onFailure(e);
                        } else if (result.getHeaders().code() == 400) {
                            try {
                                Object json = new JSONTokener(result.getResult()).nextValue();
                                JSONObject jsonObject = (JSONObject)json;
                                handler.onError(jsonObject.getString("Code"), jsonObject.getString("Name"),
                                        jsonObject.getString("Summary"), jsonObject.getString("Message"));
                            } catch (JSONException e1) {
                                handler.onFailure(e1);
                            }
                        } else {
                            try {
                                // Messages come back as whatever JSON the server returns; no
                                // paging, sorting or filtering is applied on this side.
                                Object object = new JSONTokener(result.getResult()).nextValue();
                                handler.onSuccess(object);
                            } catch (JSONException e1) {
                                handler.onFailure(e1);
                            }
                        }
                    }
                });
    }

    /**
     * Adds a message to a connection by posting session, clip, moment and the text to
     * connections__messages_add. The text goes in the form field p_body, so line breaks and
     * characters such as & are left to Ion's form body handling, with no encoding step in this
     * method.
     */
    public void connectionsMessagesAdd(final SynqResponseHandler handler, String p_session, String p_clip,
                                       String p_moment, String p_body, Context context) {
        // create the request
        Ion.with(context)
                .load("POST", BASE_URL + "connections__messages_add")
                .setBodyParameter("media-type", "application/json")
                .setBodyParameter("p_session", p_session)
                .setBodyParameter("p_clip", p_clip)
                .setBodyParameter("p_moment", p_moment)
                .setBodyParameter("p_body", p_body)
                .asString()
                .withResponse()
                .setCallback(new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        if (e != null) {
                            handler.onFailure(e);
                        } else if (result.getHeaders().code() == 400) {
                            try {
                                Object json = new JSONTokener(result.getResult()).nextValue();
                                JSONObject jsonObject = (JSONObject)json;
                                handler.onError(jsonObject.getString("Code"), jsonObject.getString("Name"),
                                        jsonObject.getString("Summary"), jsonObject.getString("Message"));
                            } catch (JSONException e1) {
                                handler.onFailure(e1);
                            }
                        } else {
                            try {
                                Object object = new JSONTokener(result.getResult()).nextValue();
                                handler.onSuccess(object);
                            } catch (JSONException e1) {
                                handler.onFailure(e1);
                            }
                        }
                    }
                });
    }

    /**
     * Lists connections for the session with GET on connections__mine. Like the other list calls
     * keyed only by session, its query is the single pair p_session=...
     */
    public void connectionsMine(final SynqResponseHandler handler, String p_session, Context context) {
        StringBuilder queryParameters = new StringBuilder();
        try {
            queryParameters.append("?");
            queryParameters.append("p_session=" + URLEncoder.encode(p_session, "UTF-8"));
        } catch(UnsupportedEncodingException e) {
            Log.w("SynqAPI", "URL-encoding parameter failed: " + e.toString());
        }
        // create the request
        Ion.with(context)
                .load("GET", BASE_URL + "connections__mine" + queryParameters)
                .asString()
                .withResponse()
                .setCallback(new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        if (e != null) {
                            handler.onFailure(e);
                        } else if (result.getHeaders().code() == 400) {
                            try {
                                Object json = new JSONTokener(result.getResult()).nextValue();
                                JSONObject jsonObject = (JSONObject)json;
                                handler.onError(jsonObject.getString("Code"), jsonObject.getString("Name"),
                                        jsonObject.getString("Summary"), jsonObject.getString("Message"));
                            } catch (JSONException e1) {
                                handler.onFailure(e1);
                            }
                        } else {
                            try {
                                Object object = new JSONTokener(result.getResult()).nextValue();
                                handler.onSuccess(object);
                            } catch (JSONException e1) {
                                handler.onFailure(e1);
                            }
                        }
                    }
                });
    }

    /**
     * Sets a connection's title by posting session, clip, moment and title to
     * connections__set_title. An empty title is sent as an empty form field, and what that means
     * is up to the server.
     */
    public void connectionsSetTitle(final SynqResponseHandler handler, String p_session, String p_clip,
                                    String p_moment, String p_title, Context context) {
        // create the request
        Ion.with(context)
                .load("POST", BASE_URL + "connections__set_title")
                .setBodyParameter("media-type", "application/json")
                .setBodyParameter("p_session", p_session)
                .setBodyParameter("p_clip", p_clip)
                .setBodyParameter("p_moment", p_moment)
                .setBodyParameter("p_title", p_title)
                .asString()
                .withResponse()
                .setCallback(new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        if (e != null) {
                            handler.onFailure(e);
                        } else if (result.getHeaders().code() == 400) {
                            try {
                                Object json = new JSONTokener(result.getResult()).nextValue();
                                JSONObject jsonObject = (JSONObject)json;
                                handler.onError(jsonObject.getString("Code"), jsonObject.getString("Name"),
                                        jsonObject.getString("Summary"), jsonObject.getString("Message"));
                            } catch (JSONException e1) {
                                handler.onFailure(e1);
                            }
                        } else {
                            try {
                                Object object = new JSONTokener(result.getResult()).nextValue();
                                handler.onSuccess(object);
                            } catch (JSONException e1) {
                                handler.onFailure(e1);
                            }
                        }
                    }
                });
    }

    /**
     * Requests connection suggestions with GET on connections__suggestions, sending only
     * p_session. Nothing in the query narrows the suggestions, so any selection is done by the
     * server.
     */
    public void connectionsSuggestions(final SynqResponseHandler handler, String p_session, Context context) {
        StringBuilder queryParameters = new StringBuilder();
        try {
            queryParameters.append("?");
            queryParameters.append("p_session=" + URLEncoder.encode(p_session, "UTF-8"));
        } catch(UnsupportedEncodingException e) {
            Log.w("SynqAPI", "URL-encoding parameter failed: " + e.toString());
        }
        // create the request
        Ion.with(context)
                .load("GET", BASE_URL + "connections__suggestions" + queryParameters)
                .asString()
                .withResponse()
                .setCallback(new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        if (e != null) {
                            handler.onFailure(e);
                        } else if (result.getHeaders().code() == 400) {
                            try {
                                Object json = new JSONTokener(result.getResult()).nextValue();
                                JSONObject jsonObject = (JSONObject)json;
                                handler.onError(jsonObject.getString("Code"), jsonObject.getString("Name"),
                                        jsonObject.getString("Summary"), jsonObject.getString("Message"));
                            } catch (JSONException e1) {
                                handler.onFailure(e1);
                            }
                        } else {
                            try {
                                Object object = new JSONTokener(result.getResult()).nextValue();
                                handler.onSuccess(object);
                            } catch (JSONException e1) {
                                handler.onFailure(e1);
                            }
                        }
                    }
                });
    }

    /**
     * Posts session and moment to moments__acquire. The call carries only these two ids, and its
     * result arrives through the same three handler methods as every other call.
     */
    public void momentsAcquire(final SynqResponseHandler handler, String p_session, String p_moment, Context context) {
        // create the request
        Ion.with(context)
                .load("POST", BASE_URL + "moments__acquire")
                .setBodyParameter("media-type", "application/json")
                .setBodyParameter("p_session", p_session)
                .setBodyParameter("p_moment", p_moment)
                .asString()
                .withResponse()
                .setCallback(new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        if (e != null) {
                            handler.onFailure(e);
                        } else if (result.getHeaders().code() == 400) {
                            try {
                                Object json = new JSONTokener(result.getResult()).nextValue();
                                JSONObject jsonObject = (JSONObject)json;
                                handler.onError(jsonObject.getString("Code"), jsonObject.getString("Name"),
                                        jsonObject.getString("Summary"), jsonObject.getString("Message"));
                            } catch (JSONException e1) {
                                handler.onFailure(e1);
                            }
                        } else {
                            try {
                                Object object = new JSONTokener(result.getResult()).nextValue();
                                handler.onSuccess(object);
                            } catch (JSONException e1) {
                                handler.onFailure(e1);
                            }
                        }
                    }
                });
    }

    /**
     * Lists a moment's applications with GET on moments__applications, sending p_session and
     * p_moment. momentsApplicationsAdd and momentsApplicationsRemove post the same two ids plus
     * p_application.
     */
    public void momentsApplications(final SynqResponseHandler handler, String p_session, String p_moment,
                                    Context context) {
        StringBuilder queryParameters = new StringBuilder();
        try {
            queryParameters.append("?");
            queryParameters.append("p_session=" + URLEncoder.encode(p_session, "UTF-8"));
            queryParameters.append("&");
            queryParameters.append("p_moment=" + URLEncoder.encode(p_moment, "UTF-8"));
        } catch(UnsupportedEncodingException e) {
            Log.w("SynqAPI", "URL-encoding parameter failed: " + e.toString());
        }
        // create the request
        Ion.with(context)
                .load("GET", BASE_URL + "moments__applications" + queryParameters)
                .asString()
                .withResponse()
                .setCallback(new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        if (e != null) {
                            handler.onFailure(e);
                        } else if (result.getHeaders().code() == 400) {
                            try {
                                Object json = new JSONTokener(result.getResult()).nextValue();
                                JSONObject jsonObject = (JSONObject)json;
                                handler.onError(jsonObject.getString("Code"), jsonObject.getString("Name"),
                                        jsonObject.getString("Summary"), jsonObject.getString("Message"));
                            } catch (JSONException e1) {
                                handler.onFailure(e1);
                            }
                        } else {
                            try {
                                Object object = new JSONTokener(result.getResult()).nextValue();
                                handler.onSuccess(object);
                            } catch (JSONException e1) {
                                handler.onFailure(e1);
                            }
                        }
                    }
                });
    }

    /**
     * Posts session, moment and application to moments__applications_add. The three form fields
     * match momentsApplicationsRemove exactly, so the two methods differ only by endpoint.
     */
    public void momentsApplicationsAdd(final SynqResponseHandler handler, String p_session, String p_moment,
                                       String p_application, Context context) {
        // create the request
        Ion.with(context)
                .load("POST", BASE_URL + "moments__applications_add")
                .setBodyParameter("media-type", "application/json")
                .setBodyParameter("p_session", p_session)
                .setBodyParameter("p_moment", p_moment)
                .setBodyParameter("p_application", p_application)
                .asString()
                .withResponse()
                .setCallback(new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        if (e != null) {
                            handler.onFailure(e);
                        } else if (result.getHeaders().code() == 400) {
                            try {
                                Object json = new JSONTokener(result.getResult()).nextValue();
                                JSONObject jsonObject = (JSONObject)json;
                                handler.onError(jsonObject.getString("Code"), jsonObject.getString("Name"),
                                        jsonObject.getString("Summary"), jsonObject.getString("Message"));
                            } catch (JSONException e1) {
                                handler.onFailure(e1);
                            }
                        } else {
                            try {
                                Object object = new JSONTokener(result.getResult()).nextValue();
                                handler.onSuccess(object);
                            } catch (JSONException e1) {
                                handler.onFailure(e1);
                            }
                        }
                    }
                });
    }

    /**
     * Posts the same three form fields as momentsApplicationsAdd to moments__applications_remove.
     * Removal, like every write here, is a POST.
     */
    public void momentsApplicationsRemove(final SynqResponseHandler handler, String p_session, String p_moment,
                                          String p_application, Context context) {
        // create the request
        Ion.with(context)
                .load("POST", BASE_URL + "moments__applications_remove")
                .setBodyParameter("media-type", "application/json")
                .setBodyParameter("p_session", p_session)
                .setBodyParameter("p_moment", p_moment)
                .setBodyParameter("p_application", p_application)
                .asString()
                .withResponse()
                .setCallback(new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        if (e != null) {
                            handler.onFailure(e);
                        } else if (result.getHeaders().code() == 400) {
                            try {
                                Object json = new JSONTokener(result.getResult()).nextValue();
                                JSONObject jsonObject = (JSONObject)json;
                                handler.onError(jsonObject.getString("Code"), jsonObject.getString("Name"),
                                        jsonObject.getString("Summary"), jsonObject.getString("Message"));
                            } catch (JSONException e1) {
                                handler.onFailure(e1);
                            }
                        } else {
                            try {
                                Object object = new JSONTokener(result.getResult()).nextValue();
                                handler.onSuccess(object);
                            } catch (JSONException e1) {
                                handler.onFailure(e1);
                            }
                        }
                    }
                });
    }

    /**
     * Lists a moment's clips with GET on moments__clips. The query shape is identical to
     * momentsDetails and momentsStreams: session first, moment second.
     */
    public void momentsClips(final SynqResponseHandler handler, String p_session, String p_moment, Context context) {
        StringBuilder queryParameters = new StringBuilder();
        try {
            queryParameters.append("?");
            queryParameters.append("p_session=" + URLEncoder.encode(p_session, "UTF-8"));
            queryParameters.append("&");
            queryParameters.append("p_moment=" + URLEncoder.encode(p_moment, "UTF-8"));
        } catch(UnsupportedEncodingException e) {
            Log.w("SynqAPI", "URL-encoding parameter failed: " + e.toString());
        }
        // create the request
        Ion.with(context)
                .load("GET", BASE_URL + "moments__clips" + queryParameters)
                .asString()
                .withResponse()
                .setCallback(new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        if (e != null) {
                            handler.onFailure(e);
                        } else if (result.getHeaders().code() == 400) {
                            try {
                                Object json = new JSONTokener(result.getResult()).nextValue();
                                JSONObject jsonObject = (JSONObject)json;
                                handler.onError(jsonObject.getString("Code"), jsonObject.getString("Name"),
                                        jsonObject.getString("Summary"), jsonObject.getString("Message"));
                            } catch (JSONException e1) {
                                handler.onFailure(e1);
                            }
                        } else {
                            try {
                                Object object = new JSONTokener(result.getResult()).nextValue();
                                handler.onSuccess(object);
                            } catch (JSONException e1) {
                                handler.onFailure(e1);
                            }
                        }
                    }
                });
    }

    /**
     * Creates a moment by posting eight form fields to moments__create: session, name, beginning,
     * duration, description, location center, location radius and organisation. Every value is a
     * String sent as given, so numbers such as a radius or duration must already be formatted as
     * the server expects. Each argument's position maps to one field name, so swapping two
     * arguments compiles but sends the values under the wrong fields.
     */
    public void momentsCreate(final SynqResponseHandler handler, String p_session, String p_name, String p_beginning,
                              String p_duration, String p_description, String p_location_center,
                              String p_location_radius, String p_organisation, Context context) {
        // create the request
        Ion.with(context)
                .load("POST", BASE_URL + "moments__create")
                .setBodyParameter("media-type", "application/json")
                .setBodyParameter("p_session", p_session)
                .setBodyParameter("p_name", p_name)
                .setBodyParameter("p_beginning", p_beginning)
                .setBodyParameter("p_duration", p_duration)
                .setBodyParameter("p_description", p_description)
                .setBodyParameter("p_location_center", p_location_center)
                .setBodyParameter("p_location_radius", p_location_radius)
                .setBodyParameter("p_organisation", p_organisation)
                .asString()
                .withResponse()
                .setCallback(new FutureCallback<Response<String>>() {
                    // Only one Code, Name, Summary and Message are read from a 400 body, so any
                    // per-field detail the server adds under other keys is dropped here.
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        if (e != null) {
                            handler.onFailure(e);
                        } else if (result.getHeaders().code() == 400) {
                            try {
                                Object json = new JSONTokener(result.getResult()).nextValue();
                                JSONObject jsonObject = (JSONObject)json;
                                handler.onError(jsonObject.getString("Code"), jsonObject.getString("Name"),
                                        jsonObject.getString("Summary"), jsonObject.getString("Message"));
                            } catch (JSONException e1) {
                                handler.onFailure(e1);
                            }
                        } else {
                            try {
                                Object object = new JSONTokener(result.getResult()).nextValue();
                                handler.onSuccess(object);
                            } catch (JSONException e1) {
                                handler.onFailure(e1);
                            }
                        }
                    }
                });
    }

    /**
     * Fetches a moment with GET on moments__details. With p_session "s" and p_moment "m&n" the URL
     * ends in moments__details?p_session=s&p_moment=m%26n, and the escaped & keeps the moment id
     * whole.
     */
    public void momentsDetails(final SynqResponseHandler handler, String p_session, String p_moment, Context context) {
        StringBuilder queryParameters = new StringBuilder();
        try {
            queryParameters.append("?");
            queryParameters.append("p_session=" + URLEncoder.encode(p_session, "UTF-8"));
            queryParameters.append("&");
            queryParameters.append("p_moment=" + URLEncoder.encode(p_moment, "UTF-8"));
        } catch(UnsupportedEncodingException e) {
            Log.w("SynqAPI", "URL-encoding parameter failed: " + e.toString());
        }
        // create the request
        Ion.with(context)
                .load("GET", BASE_URL + "moments__details" + queryParameters)
                .asString()
                .withResponse()
                .setCallback(new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        if (e != null) {
                            handler.onFailure(e);
                        } else if (result.getHeaders().code() == 400) {
                            try {
                                Object json = new JSONTokener(result.getResult()).nextValue();
                                JSONObject jsonObject = (JSONObject)json;
                                handler.onError(jsonObject.getString("Code"), jsonObject.getString("Name"),
                                        jsonObject.getString("Summary"), jsonObject.getString("Message"));
                            } catch (JSONException e1) {
                                handler.onFailure(e1);
                            }
                        } else {
                            try {
                                Object object = new JSONTokener(result.getResult()).nextValue();
                                handler.onSuccess(object);
                            } catch (JSONException e1) {
                                handler.onFailure(e1);
                            }
                        }
                    }
                });
    }

    /**
     * Lists moments for the session with GET on moments__mine, using the single-pair query shared
     * by the other session-only list calls.
     */
    public void momentsMine(final SynqResponseHandler handler, String p_session, Context context) {
        StringBuilder queryParameters = new StringBuilder();
        try {
            queryParameters.append("?");
            queryParameters.append("p_session=" + URLEncoder.encode(p_session, "UTF-8"));
        } catch(UnsupportedEncodingException e) {
            Log.w("SynqAPI", "URL-encoding parameter failed: " + e.toString());
        }
        // create the request
        Ion.with(context)
                .load("GET", BASE_URL + "moments__mine" + queryParameters)
                .asString()
                .withResponse()
                .setCallback(new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        if (e != null) {
                            handler.onFailure(e);
                        } else if (result.getHeaders().code() == 400) {
                            try {
                                Object json = new JSONTokener(result.getResult()).nextValue();
                                JSONObject jsonObject = (JSONObject)json;
                                handler.onError(jsonObject.getString("Code"), jsonObject.getString("Name"),
                                        jsonObject.getString("Summary"), jsonObject.getString("Message"));
                            } catch (JSONException e1) {
                                handler.onFailure(e1);
                            }
                        } else {
                            try {
                                Object object = new JSONTokener(result.getResult()).nextValue();
                                handler.onSuccess(object);
                            } catch (JSONException e1) {
                                handler.onFailure(e1);
                            }
                        }
                    }
                });
    }

    /**
     * Lists a moment's streams with GET on moments__streams. streamsSetMoment is the POST that
     * sends a stream and moment pair.
     */
    public void momentsStreams(final SynqResponseHandler handler, String p_session, String p_moment, Context context) {
        StringBuilder queryParameters = new StringBuilder();
        try {
            queryParameters.append("?");
            queryParameters.append("p_session=" + URLEncoder.encode(p_session, "UTF-8"));
            queryParameters.append("&");
            queryParameters.append("p_moment=" + URLEncoder.encode(p_moment, "UTF-8"));
        } catch(UnsupportedEncodingException e) {
            Log.w("SynqAPI", "URL-encoding parameter failed: " + e.toString());
        }
        // create the request
        Ion.with(context)
                .load("GET", BASE_URL + "moments__streams" + queryParameters)
                .asString()
                .withResponse()
                .setCallback(new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        if (e != null) {
                            handler.onFailure(e);
                        } else if (result.getHeaders().code() == 400) {
                            try {
                                Object json = new JSONTokener(result.getResult()).nextValue();
                                JSONObject jsonObject = (JSONObject)json;
                                handler.onError(jsonObject.getString("Code"), jsonObject.getString("Name"),
                                        jsonObject.getString("Summary"), jsonObject.getString("Message"));
                            } catch (JSONException e1) {
                                handler.onFailure(e1);
                            }
                        } else {
                            try {
                                Object object = new JSONTokener(result.getResult()).nextValue();
                                handler.onSuccess(object);
                            } catch (JSONException e1) {
                                handler.onFailure(e1);
                            }
                        }
                    }
                });
    }

    /**
     * Requests moment suggestions with GET on moments__suggestions, sending p_session and
     * p_location. The location is one String, so any separators in it are escaped: "a,b" is sent
     * as p_location=a%2Cb and decodes back to a,b.
     */
    public void momentsSuggestions(final SynqResponseHandler handler, String p_session,
                                   String p_location, Context context) {
        StringBuilder queryParameters = new StringBuilder();
        try {
            queryParameters.append("?");
            queryParameters.append("p_session=" + URLEncoder.encode(p_session, "UTF-8"));
            queryParameters.append("&");
            queryParameters.append("p_location=" + URLEncoder.encode(p_location, "UTF-8"));
        } catch(UnsupportedEncodingException e) {
            Log.w("SynqAPI", "URL-encoding parameter failed: " + e.toString());
        }
        // create the request
        Ion.with(context)
                .load("GET", BASE_URL + "moments__suggestions" + queryParameters)
                .asString()
                .withResponse()
                .setCallback(new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        if (e != null) {
                            handler.onFailure(e);
                        } else if (result.getHeaders().code() == 400) {
                            try {
                                Object json = new JSONTokener(result.getResult()).nextValue();
                                JSONObject jsonObject = (JSONObject)json;
                                handler.onError(jsonObject.getString("Code"), jsonObject.getString("Name"),
                                        jsonObject.getString("Summary"), jsonObject.getString("Message"));
                            } catch (JSONException e1) {
                                handler.onFailure(e1);
                            }
                        } else {
                            try {
                                Object object = new JSONTokener(result.getResult()).nextValue();
                                handler.onSuccess(object);
                            } catch (JSONException e1) {
                                handler.onFailure(e1);
                            }
                        }
                    }
                });
    }

    /**
     * Lists an organisation's applications with GET on organisations__applications, sending
     * p_session and p_organisation in that order.
     */
    public void organisationsApplications(final SynqResponseHandler handler, String p_session, String p_organisation,
                                          Context context) {
        StringBuilder queryParameters = new StringBuilder();
        try {
            queryParameters.append("?");
            queryParameters.append("p_session=" + URLEncoder.encode(p_session, "UTF-8"));
            queryParameters.append("&");
            queryParameters.append("p_organisation=" + URLEncoder.encode(p_organisation, "UTF-8"));
        } catch(UnsupportedEncodingException e) {
            Log.w("SynqAPI", "URL-encoding parameter failed: " + e.toString());
        }
        // create the request
        Ion.with(context)
                .load("GET", BASE_URL + "organisations__applications" + queryParameters)
                .asString()
                .withResponse()
                .setCallback(new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        if (e != null) {
                            handler.onFailure(e);
                        } else if (result.getHeaders().code() == 400) {
                            try {
                                Object json = new JSONTokener(result.getResult()).nextValue();
                                JSONObject jsonObject = (JSONObject)json;
                                handler.onError(jsonObject.getString("Code"), jsonObject.getString("Name"),
                                        jsonObject.getString("Summary"), jsonObject.getString("Message"));
                            } catch (JSONException e1) {
                                handler.onFailure(e1);
                            }
                        } else {
                            try {
                                Object object = new JSONTokener(result.getResult()).nextValue();
                                handler.onSuccess(object);
                            } catch (JSONException e1) {
                                handler.onFailure(e1);
                            }
                        }
                    }
                });
    }

    /**
     * Lists organisations for the session with GET on organisations__mine, sending only the
     * session pair.
     */
    public void organisationsMine(final SynqResponseHandler handler, String p_session, Context context) {
        StringBuilder queryParameters = new StringBuilder();
        try {
            queryParameters.append("?");
            queryParameters.append("p_session=" + URLEncoder.encode(p_session, "UTF-8"));
        } catch(UnsupportedEncodingException e) {
            Log.w("SynqAPI", "URL-encoding parameter failed: " + e.toString());
        }
        // create the request
        Ion.with(context)
                .load("GET", BASE_URL + "organisations__mine" + queryParameters)
                .asString()
                .withResponse()
                .setCallback(new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        if (e != null) {
                            handler.onFailure(e);
                        } else if (result.getHeaders().code() == 400) {
                            try {
                                Object json = new JSONTokener(result.getResult()).nextValue();
                                JSONObject jsonObject = (JSONObject)json;
                                handler.onError(jsonObject.getString("Code"), jsonObject.getString("Name"),
                                        jsonObject.getString("Summary"), jsonObject.getString("Message"));
                            } catch (JSONException e1) {
                                handler.onFailure(e1);
                            }
                        } else {
                            try {
                                Object object = new JSONTokener(result.getResult()).nextValue();
                                handler.onSuccess(object);
                            } catch (JSONException e1) {
                                handler.onFailure(e1);
                            }
                        }
                    }
                });
    }

    /**
     * Lists an organisation's moments with GET on organisations__moments, with the same query as
     * organisationsApplications and organisationsStreams.
     */
    public void organisationsMoments(final SynqResponseHandler handler, String p_session, String p_organisation,
                                     Context context) {
        StringBuilder queryParameters = new StringBuilder();
        try {
            queryParameters.append("?");
            queryParameters.append("p_session=" + URLEncoder.encode(p_session, "UTF-8"));
            queryParameters.append("&");
            queryParameters.append("p_organisation=" + URLEncoder.encode(p_organisation, "UTF-8"));
        } catch(UnsupportedEncodingException e) {
            Log.w("SynqAPI", "URL-encoding parameter failed: " + e.toString());
        }
        // create the request
        Ion.with(context)
                .load("GET", BASE_URL + "organisations__moments" + queryParameters)
                .asString()
                .withResponse()
                .setCallback(new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        if (e != null) {
                            handler.onFailure(e);
                        } else if (result.getHeaders().code() == 400) {
                            try {
                                Object json = new JSONTokener(result.getResult()).nextValue();
                                JSONObject jsonObject = (JSONObject)json;
                                handler.onError(jsonObject.getString("Code"), jsonObject.getString("Name"),
                                        jsonObject.getString("Summary"), jsonObject.getString("Message"));
                            } catch (JSONException e1) {
                                handler.onFailure(e1);
                            }
                        } else {
                            try {
                                Object object = new JSONTokener(result.getResult()).nextValue();
                                handler.onSuccess(object);
                            } catch (JSONException e1) {
                                handler.onFailure(e1);
                            }
                        }
                    }
                });
    }

    /**
     * Lists an organisation's streams with GET on organisations__streams. Null for either argument
     * throws from the encoder before the request is built.
     */
    public void organisationsStreams(final SynqResponseHandler handler, String p_session, String p_organisation,
                                     Context context) {
        StringBuilder queryParameters = new StringBuilder();
        try {
            queryParameters.append("?");
            queryParameters.append("p_session=" + URLEncoder.encode(p_session, "UTF-8"));
            queryParameters.append("&");
            queryParameters.append("p_organisation=" + URLEncoder.encode(p_organisation, "UTF-8"));
        } catch(UnsupportedEncodingException e) {
            Log.w("SynqAPI", "URL-encoding parameter failed: " + e.toString());
        }
        // create the request
        Ion.with(context)
                .load("GET", BASE_URL + "organisations__streams" + queryParameters)
                .asString()
                .withResponse()
                .setCallback(new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        if (e != null) {
                            handler.onFailure(e);
                        } else if (result.getHeaders().code() == 400) {
                            try {
                                Object json = new JSONTokener(result.getResult()).nextValue();
                                JSONObject jsonObject = (JSONObject)json;
                                handler.onError(jsonObject.getString("Code"), jsonObject.getString("Name"),
                                        jsonObject.getString("Summary"), jsonObject.getString("Message"));
                            } catch (JSONException e1) {
                                handler.onFailure(e1);
                            }
                        } else {
                            try {
                                Object object = new JSONTokener(result.getResult()).nextValue();
                                handler.onSuccess(object);
                            } catch (JSONException e1) {
                                handler.onFailure(e1);
                            }
                        }
                    }
                });
    }

    /**
     * Starts a session for a human agent by posting email address and passphrase to
     * sessions__create_human. Like agentsCreateHuman it takes no p_session, and the credentials
     * travel in the form body, not in the URL.
     */
    public void sessionsCreateHuman(final SynqResponseHandler handler, String p_email_address, String p_passphrase,
                                    Context context) {
        // create the request
        Ion.with(context)
                .load("POST", BASE_URL + "sessions__create_human")
                .setBodyParameter("media-type", "application/json")
                .setBodyParameter("p_email_address", p_email_address)
                .setBodyParameter("p_passphrase", p_passphrase)
                .asString()
                .withResponse()
                .setCallback(new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        if (e != null) {
                            handler.onFailure(e);
                        } else if (result.getHeaders().code() == 400) {
                            try {
                                Object json = new JSONTokener(result.getResult()).nextValue();
                                JSONObject jsonObject = (JSONObject)json;
                                handler.onError(jsonObject.getString("Code"), jsonObject.getString("Name"),
                                        jsonObject.getString("Summary"), jsonObject.getString("Message"));
                            } catch (JSONException e1) {
                                handler.onFailure(e1);
                            }
                        } else {
                            try {
                                Object object = new JSONTokener(result.getResult()).nextValue();
                                // Nothing from this response is kept by the class. Every later
                                // call takes p_session as an argument, so the caller holds that
                                // value.
                                handler.onSuccess(object);
                            } catch (JSONException e1) {
                                handler.onFailure(e1);
                            }
                        }
                    }
                });
    }

    /**
     * Starts a session for an installation by posting application and device id to
     * sessions__create_installation. It needs no existing session.
     */
    public void sessionsCreateInstallation(final SynqResponseHandler handler, String p_application, String p_device_id,
                                           Context context) {
        // create the request
        Ion.with(context)
                .load("POST", BASE_URL + "sessions__create_installation")
                .setBodyParameter("media-type", "application/json")
                .setBodyParameter("p_application", p_application)
                .setBodyParameter("p_device_id", p_device_id)
                .asString()
                .withResponse()
                .setCallback(new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        if (e != null) {
                            handler.onFailure(e);
                        } else if (result.getHeaders().code() == 400) {
                            try {
                                Object json = new JSONTokener(result.getResult()).nextValue();
                                JSONObject jsonObject = (JSONObject)json;
                                handler.onError(jsonObject.getString("Code"), jsonObject.getString("Name"),
                                        jsonObject.getString("Summary"), jsonObject.getString("Message"));
                            } catch (JSONException e1) {
                                handler.onFailure(e1);
                            }
                        } else {
                            try {
                                Object object = new JSONTokener(result.getResult()).nextValue();
                                handler.onSuccess(object);
                            } catch (JSONException e1) {
                                handler.onFailure(e1);
                            }
                        }
                    }
                });
    }

    /**
     * Posts an email address to sessions__create_passphrase_reset. The only field besides
     * media-type is p_email_address, and no session is needed.
     */
    public void sessionsCreatePassphraseReset(final SynqResponseHandler handler, String p_email_address, Context context) {
        // create the request
        Ion.with(context)
                .load("POST", BASE_URL + "sessions__create_passphrase_reset")
                .setBodyParameter("media-type", "application/json")
                .setBodyParameter("p_email_address", p_email_address)
                .asString()
                .withResponse()
                .setCallback(new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        if (e != null) {
                            handler.onFailure(e);
                        } else if (result.getHeaders().code() == 400) {
                            try {
                                Object json = new JSONTokener(result.getResult()).nextValue();
                                JSONObject jsonObject = (JSONObject)json;
                                handler.onError(jsonObject.getString("Code"), jsonObject.getString("Name"),
                                        jsonObject.getString("Summary"), jsonObject.getString("Message"));
                            } catch (JSONException e1) {
                                handler.onFailure(e1);
                            }
                        } else {
                            try {
                                Object object = new JSONTokener(result.getResult()).nextValue();
                                handler.onSuccess(object);
                            } catch (JSONException e1) {
                                handler.onFailure(e1);
                            }
                        }
                    }
                });
    }

    /**
     * Posts p_session to sessions__delete. The class holds no session state, so nothing local is
     * cleared here, and callers must drop their own copy of the session value.
     */
    public void sessionsDelete(final SynqResponseHandler handler, String p_session, Context context) {
        // create the request
        Ion.with(context)
                .load("POST", BASE_URL + "sessions__delete")
                .setBodyParameter("media-type", "application/json")
                .setBodyParameter("p_session", p_session)
                .asString()
                .withResponse()
                .setCallback(new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        if (e != null) {
                            handler.onFailure(e);
                        } else if (result.getHeaders().code() == 400) {
                            try {
                                Object json = new JSONTokener(result.getResult()).nextValue();
                                JSONObject jsonObject = (JSONObject)json;
                                handler.onError(jsonObject.getString("Code"), jsonObject.getString("Name"),
                                        jsonObject.getString("Summary"), jsonObject.getString("Message"));
                            } catch (JSONException e1) {
                                handler.onFailure(e1);
                            }
                        } else {
                            try {
                                Object object = new JSONTokener(result.getResult()).nextValue();
                                handler.onSuccess(object);
                            } catch (JSONException e1) {
                                handler.onFailure(e1);
                            }
                        }
                    }
                });
    }

    /**
     * Lists sessions with GET on sessions__mine, sending only p_session in the query.
     */
    public void sessionsMine(final SynqResponseHandler handler, String p_session, Context context) {
        StringBuilder queryParameters = new StringBuilder();
        try {
            queryParameters.append("?");
            queryParameters.append("p_session=" + URLEncoder.encode(p_session, "UTF-8"));
        } catch(UnsupportedEncodingException e) {
            Log.w("SynqAPI", "URL-encoding parameter failed: " + e.toString());
        }
        // create the request
        Ion.with(context)
                .load("GET", BASE_URL + "sessions__mine" + queryParameters)
                .asString()
                .withResponse()
                .setCallback(new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        if (e != null) {
                            handler.onFailure(e);
                        } else if (result.getHeaders().code() == 400) {
                            try {
                                Object json = new JSONTokener(result.getResult()).nextValue();
                                JSONObject jsonObject = (JSONObject)json;
                                handler.onError(jsonObject.getString("Code"), jsonObject.getString("Name"),
                                        jsonObject.getString("Summary"), jsonObject.getString("Message"));
                            } catch (JSONException e1) {
                                handler.onFailure(e1);
                            }
                        } else {
                            try {
                                Object object = new JSONTokener(result.getResult()).nextValue();
                                handler.onSuccess(object);
                            } catch (JSONException e1) {
                                handler.onFailure(e1);
                            }
                        }
                    }
                });
    }

    /**
     * Creates a stream by posting session and moment to streams__create. The moment comes from the
     * caller, as in every method here.
     */
    public void streamsCreate(final SynqResponseHandler handler, String p_session, String p_moment, Context context) {
        // create the request
        Ion.with(context)
                .load("POST", BASE_URL + "streams__create")
                .setBodyParameter("media-type", "application/json")
                .setBodyParameter("p_session", p_session)
                .setBodyParameter("p_moment", p_moment)
                .asString()
                .withResponse()
                .setCallback(new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        if (e != null) {
                            handler.onFailure(e);
                        } else if (result.getHeaders().code() == 400) {
                            try {
                                Object json = new JSONTokener(result.getResult()).nextValue();
                                JSONObject jsonObject = (JSONObject)json;
                                handler.onError(jsonObject.getString("Code"), jsonObject.getString("Name"),
                                        jsonObject.getString("Summary"), jsonObject.getString("Message"));
                            } catch (JSONException e1) {
                                handler.onFailure(e1);
                            }
                        } else {
                            try {
                                Object object = new JSONTokener(result.getResult()).nextValue();
                                handler.onSuccess(object);
                            } catch (JSONException e1) {
                                handler.onFailure(e1);
                            }
                        }
                    }
                });
    }

    /**
     * Posts session and stream to streams__finish. The class does not track stream state, so
     * calling streamsStart and streamsFinish in any order is left to the server to accept or
     * reject.
     */
    public void streamsFinish(final SynqResponseHandler handler, String p_session, String p_stream, Context context) {
        // create the request
        Ion.with(context)
                .load("POST", BASE_URL + "streams__finish")
                .setBodyParameter("media-type", "application/json")
                .setBodyParameter("p_session", p_session)
                .setBodyParameter("p_stream", p_stream)
                .asString()
                .withResponse()
                .setCallback(new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        if (e != null) {
                            handler.onFailure(e);
                        } else if (result.getHeaders().code() == 400) {
                            try {
                                Object json = new JSONTokener(result.getResult()).nextValue();
                                JSONObject jsonObject = (JSONObject)json;
                                handler.onError(jsonObject.getString("Code"), jsonObject.getString("Name"),
                                        jsonObject.getString("Summary"), jsonObject.getString("Message"));
                            } catch (JSONException e1) {
                                handler.onFailure(e1);
                            }
                        } else {
                            try {
                                Object object = new JSONTokener(result.getResult()).nextValue();
                                handler.onSuccess(object);
                            } catch (JSONException e1) {
                                handler.onFailure(e1);
                            }
                        }
                    }
                });
    }

    /**
     * Lists streams for the session with GET on streams__mine, using the single-pair session
     * query.
     */
    public void streamsMine(final SynqResponseHandler handler, String p_session, Context context) {
        StringBuilder queryParameters = new StringBuilder();
        try {
            queryParameters.append("?");
            queryParameters.append("p_session=" + URLEncoder.encode(p_session, "UTF-8"));
        } catch(UnsupportedEncodingException e) {
            Log.w("SynqAPI", "URL-encoding parameter failed: " + e.toString());
        }
        // create the request
        Ion.with(context)
                .load("GET", BASE_URL + "streams__mine" + queryParameters)
                .asString()
                .withResponse()
                .setCallback(new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        if (e != null) {
                            handler.onFailure(e);
                        } else if (result.getHeaders().code() == 400) {
                            try {
                                Object json = new JSONTokener(result.getResult()).nextValue();
                                JSONObject jsonObject = (JSONObject)json;
                                handler.onError(jsonObject.getString("Code"), jsonObject.getString("Name"),
                                        jsonObject.getString("Summary"), jsonObject.getString("Message"));
                            } catch (JSONException e1) {
                                handler.onFailure(e1);
                            }
                        } else {
                            try {
                                Object object = new JSONTokener(result.getResult()).nextValue();
                                handler.onSuccess(object);
                            } catch (JSONException e1) {
                                handler.onFailure(e1);
                            }
                        }
                    }
                });
    }

    /**
     * Fetches a stream's playlist with GET on streams__playlist, using only p_stream and no
     * session, as clipsPlaylist does for clips. With p_stream "s 9" the URL ends in
     * streams__playlist?p_stream=s+9.
     */
    public void streamsPlaylist(final SynqResponseHandler handler, String p_stream, Context context) {
        StringBuilder queryParameters = new StringBuilder();
        try {
            queryParameters.append("?");
            queryParameters.append("p_stream=" + URLEncoder.encode(p_stream, "UTF-8"));
        } catch(UnsupportedEncodingException e) {
            Log.w("SynqAPI", "URL-encoding parameter failed: " + e.toString());
        }
        // create the request
        Ion.with(context)
                .load("GET", BASE_URL + "streams__playlist" + queryParameters)
                .asString()
                .withResponse()
                .setCallback(new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        if (e != null) {
                            handler.onFailure(e);
                        } else if (result.getHeaders().code() == 400) {
                            try {
                                Object json = new JSONTokener(result.getResult()).nextValue();
                                JSONObject jsonObject = (JSONObject)json;
                                handler.onError(jsonObject.getString("Code"), jsonObject.getString("Name"),
                                        jsonObject.getString("Summary"), jsonObject.getString("Message"));
                            } catch (JSONException e1) {
                                handler.onFailure(e1);
                            }
                        } else {
                            try {
                                Object object = new JSONTokener(result.getResult()).nextValue();
                                handler.onSuccess(object);
                            } catch (JSONException e1) {
                                handler.onFailure(e1);
                            }
                        }
                    }
                });
    }

    /**
     * Posts session, stream and moment to streams__set_moment. The stream comes before the moment
     * in both the parameter list and the form.
     */
    public void streamsSetMoment(final SynqResponseHandler handler, String p_session, String p_stream, String p_moment,
                                 Context context) {
        // create the request
        Ion.with(context)
                .load("POST", BASE_URL + "streams__set_moment")
                .setBodyParameter("media-type", "application/json")
                .setBodyParameter("p_session", p_session)
                .setBodyParameter("p_stream", p_stream)
                .setBodyParameter("p_moment", p_moment)
                .asString()
                .withResponse()
                .setCallback(new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        if (e != null) {
                            handler.onFailure(e);
                        } else if (result.getHeaders().code() == 400) {
                            try {
                                Object json = new JSONTokener(result.getResult()).nextValue();
                                JSONObject jsonObject = (JSONObject)json;
                                handler.onError(jsonObject.getString("Code"), jsonObject.getString("Name"),
                                        jsonObject.getString("Summary"), jsonObject.getString("Message"));
                            } catch (JSONException e1) {
                                handler.onFailure(e1);
                            }
                        } else {
                            try {
                                Object object = new JSONTokener(result.getResult()).nextValue();
                                handler.onSuccess(object);
                            } catch (JSONException e1) {
                                handler.onFailure(e1);
                            }
                        }
                    }
                });
    }

    /**
     * Posts session and stream to streams__start, with the same two form fields as streamsFinish.
     * No start-before-finish order is enforced in this class.
     */
    public void streamsStart(final SynqResponseHandler handler, String p_session, String p_stream, Context context) {
        // create the request
        Ion.with(context)
                .load("POST", BASE_URL + "streams__start")
                .setBodyParameter("media-type", "application/json")
                .setBodyParameter("p_session", p_session)
                .setBodyParameter("p_stream", p_stream)
                .asString()
                .withResponse()
                .setCallback(new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        if (e != null) {
                            handler.onFailure(e);
                        } else if (result.getHeaders().code() == 400) {
                            try {
                                Object json = new JSONTokener(result.getResult()).nextValue();
                                JSONObject jsonObject = (JSONObject)json;
                                handler.onError(jsonObject.getString("Code"), jsonObject.getString("Name"),
                                        jsonObject.getString("Summary"), jsonObject.getString("Message"));
                            } catch (JSONException e1) {
                                handler.onFailure(e1);
                            }
                        } else {
                            try {
                                Object object = new JSONTokener(result.getResult()).nextValue();
                                handler.onSuccess(object);
                            } catch (JSONException e1) {
                                handler.onFailure(e1);
                            }
                        }
                    }
                });
    }

    /**
     * Posts a file as multipart form data to url, which is used as given and never joined to
     * BASE_URL. The six string arguments become form fields whose names are fixed here, and the
     * file goes in the part named file. Its handler comes last, after context, unlike the other
     * methods, which take the handler first, and it does no JSON parsing or status routing.
     */
    public void uploadFile(String url, File file, String AWSAccessKeyId, String ContentType, String Policy,
                           String Signature, String acl, String key, Context context, final SynqUploadHandler callback) {
        // create the request
        Ion.with(context)
                .load("POST", url)
                .uploadProgressHandler(new ProgressCallback() {
                    @Override
                    public void onProgress(long transferred, long total) {
                        // Forwards Ion's byte counts unchanged. For example, with a 10000-byte
                        // total sent in 4096-byte steps, the calls report 4096, 8192 and then
                        // 10000 against 10000, so a percentage is transferred * 100 / total.
                        callback.onProgress(transferred, total);
                    }
                })
                .setMultipartParameter("AWSAccessKeyId", AWSAccessKeyId)
                .setMultipartParameter("Content-Type", ContentType)
                .setMultipartParameter("Policy", Policy)
                .setMultipartParameter("Signature", Signature)
                .setMultipartParameter("acl", acl)
                .setMultipartParameter("key", key)
                .setMultipartFile("file", file)
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result) {
                        // Passes the exception and body text straight through. No status code is
                        // checked here, so the caller decides from e and result alone whether the
                        // upload was accepted.
                        callback.onCompleted(e, result);
                    }
                });
    }
}
