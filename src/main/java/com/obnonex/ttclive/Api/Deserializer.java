/*
 * Builds a User from the login JSON object. It copies named string fields and turns each row of
 * the assetList array into a list of strings, kept in server order. Every named field and
 * assetList must be present, because a missing one makes get return null and the chained call
 * throws.
 */
package com.obnonex.ttclive.Api;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.obnonex.ttclive.Models.User;

import java.lang.reflect.Type;
import java.util.ArrayList;

/**
 * Reads the Login answer into a User: the profile fields and the asset rows.
 */
public class Deserializer implements JsonDeserializer<User> {

    @Override
    public User deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        JsonObject object = json.getAsJsonObject();
        User user = new User();
        user.code = getString(object, "code");
        user.userCode = getString(object, "userCode");
        user.firstName = getString(object, "firstName");
        user.surName = getString(object, "surName");
        user.mobile = getString(object, "mobile");
        // The server's "phone" field goes into telephone.
        user.telephone = getString(object, "phone");
        user.email = getString(object, "email");
        for (JsonElement row : object.getAsJsonArray("assetList")) {
            ArrayList<String> asset = new ArrayList<>();
            // Each row must itself be a JSON array. Its values are kept positionally as strings,
            // and other code reads them by index.
            for (JsonElement value : (JsonArray) row) {
                asset.add(value.getAsString());
            }
            user.assetList.add(asset);
        }
        return user;
    }

    private String getString(JsonObject object, String name) {
        return object.get(name).getAsString();
    }
}
