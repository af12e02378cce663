/*
 * A client for server settings under /settings/, where each method sends one RestAssured request
 * with this instance's query applied. Reads either return the body text as is or parse it with
 * Gson's JsonParser and pull one named property. Writes send a JsonObject as a Gson body in a PUT
 * and ignore the reply.
 */
package com.torrotix.release.rest.models;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jayway.restassured.RestAssured;
import com.jayway.restassured.http.ContentType;
import com.jayway.restassured.internal.mapper.ObjectMapperType;
import com.torrotix.release.rest.framework.ClientIntegrated;

import org.apache.log4j.Level;

public class Settings extends ClientIntegrated<Settings> {
    public Settings() {
        path = "/settings/";
    }
    
    /**
     * Returns the whole body unparsed even though a JSON content type is required, so callers get
     * the JSON text rather than an extracted value.
     */
    public String getLog4jFileText(){
        String text = query
                .apply(RestAssured.given())
                .expect().contentType(ContentType.JSON)
                .when()
                .get(path() + "logConfig")
                .asString();
        return text;
    }
    
    public void saveLog4jFileText(String text) {
        // Wraps the text as {"logConfig": text}, under the same name as the endpoint the getter
        // reads.
        JsonObject json = new JsonObject();
        json.addProperty("logConfig", text);
        
        query
                .apply(RestAssured.given())
                .body(json, ObjectMapperType.GSON)
                .put(path() + "logConfig");
    }
    
    public boolean isLoggingEnabled(String className, Level level) {
        String jsonString = query
                .apply(RestAssured.given())
                .expect().contentType(ContentType.JSON)
                .when()
                .get(path() + "checkLogging?className=" + className)
                .asString();
        JsonParser parser = new JsonParser();
        JsonObject json = parser.parse(jsonString).getAsJsonObject();
        // Compares the reported level string with Level.toString() exactly, so a class logging at
        // DEBUG gives false when asked about INFO.
        return json.get("level").getAsString().equals(level.toString());
    }
    
    public String getOutputLogsText(long startLine) {
        String jsonString = query
                .apply(RestAssured.given())
                .expect().contentType(ContentType.TEXT)
                .when()
                .get(path() + "outputLogs?startLine=" + startLine)
                .asString();
        JsonParser parser = new JsonParser();
        // Only the lines property is returned, as one string; startLine is appended to the URL as
        // a number.
        return parser.parse(jsonString).getAsJsonObject().get("lines").getAsString();
    }
    
    public long getOutputLogLines() {
        String jsonString = query
                .apply(RestAssured.given())
                .expect().contentType(ContentType.JSON)
                .when()
                .get(path() + "outputLogLines")
                .asString();
        JsonParser parser = new JsonParser();
        // The count is read from the totalLines property as a long.
        return parser.parse(jsonString).getAsJsonObject().get("totalLines").getAsLong();
    }
    
    public JsonObject getSystemSettings() {
        String jsonString = query.apply(RestAssured.given())
                .expect().contentType(ContentType.JSON)
                .when()
                .get(path() + "systemProperties")
                .asString();
        JsonParser parser = new JsonParser();
        // Returns the parsed object, which a caller can change and pass to saveSystemSettings.
        return parser.parse(jsonString).getAsJsonObject();
    }
    
    public void saveSystemSettings(JsonObject json) {
        query.apply(RestAssured.given())
                .body(json, ObjectMapperType.GSON)
                .put(path() + "systemProperties");
    }
    
    public void saveFeatureFlags(JsonObject json) {
        query.apply(RestAssured.given())
                .body(json, ObjectMapperType.GSON)
                .put(path() + "featureFlags");
    }

    /**
     * Returns the plain-text body as is, with no parsing or trimming.
     */
    public String getPublicURL() {
        String publicURL = query
                .apply(RestAssured.given())
                .expect().contentType(ContentType.TEXT)
                .when()
                .get(path() + "systemProperties/getPublicURL")
                .asString();
        return publicURL;
    }

    public String getLicenseServerURL() {
        String licenseServerURL = query
                .apply(RestAssured.given())
                .expect().contentType(ContentType.TEXT)
                .when()
                .get(path() + "systemProperties/getLicenseServerURL")
                .asString();
        return licenseServerURL;
    }

    public boolean isFlagEnabled(String flag) {
        String jsonString = query
                .apply(RestAssured.given())
                .expect().contentType(ContentType.JSON)
                .when()
                .get(path() + "systemProperties/isFlagEnabled?flag=" + flag)
                .asString();
        JsonParser parser = new JsonParser();
        JsonObject json = parser.parse(jsonString).getAsJsonObject();
        // The flag name goes straight into the query string, and the answer is read from the
        // isEnabled property.
        return json.get("isEnabled").getAsBoolean();
    }

    public String getTestingColumn(Integer index) {
        // The Integer is concatenated into the URL, so a null index is sent as the text null.
        String text = query.apply(RestAssured.given())
                .expect().contentType(ContentType.TEXT)
                .when()
                .get(path() + "systemProperties/getTestingColumn?index=" + index)
                .asString();
        return text;
    }
}
