/*
 * Holds the SDK's connection settings: a server address, project and dialog identifiers, and a
 * JSON data object string. Instances are filled through an inner Builder that is bound to a fresh
 * hidden config. Each build call returns a field-by-field copy, so configs already built do not
 * change when later setters are called on the same builder. The server getter falls back to the
 * built-in endpoint when no server was set.
 */
package com.valratro.alansdk;

import org.json.JSONObject;

public class AlanConfig implements Cloneable {

    private String server;
    private String projectId;

    private String dialogId;
    private String authJson;

    public String getProjectId() { return projectId; }
    public String getDialogId() {
        return dialogId;
    }
    public String getDataObject() {
        return authJson;
    }
    public String getServer() {
        if (server != null && !server.isEmpty()) {
            return server;
        } else {
            return BuildConfig.API_ENDPOINT;
        }
    }

    public void setAuthJson(String json) {
        this.authJson = json;
    }

    public static Builder builder() {
        return new AlanConfig().new Builder();
    }

    public class Builder {

        private Builder() {}

        public Builder setServer(String server) {
            // A null server stays unset, so the built-in endpoint is used.
            if (server != null && !server.startsWith("wss://")) {
                server = "wss://" + server;
            }
            AlanConfig.this.server = server;

            return this;
        }

        public Builder setProjectId(String projectId) {
            AlanConfig.this.projectId = projectId;
            return this;
        }

        public Builder setDialogId(String dialogId) {
            AlanConfig.this.dialogId = dialogId;
            return this;
        }

        public Builder setDataObject(String json) {
            AlanConfig.this.authJson = json;
            return this;
        }

        /**
         * Stores the object's string form at this moment, so later changes to the JSONObject do
         * not reach the config.
         */
        public Builder setDataObject(JSONObject json) {
            AlanConfig.this.authJson = json.toString();
            return this;
        }

        public AlanConfig build() {
            try {
                return (AlanConfig) AlanConfig.this.clone();
            } catch (CloneNotSupportedException e) {
                return null;
            }
        }
    }

    @Override
    protected Object clone() throws CloneNotSupportedException {
        AlanConfig clone = new AlanConfig();

        clone.server = this.server;
        clone.projectId = this.projectId;
        clone.dialogId = this.dialogId;
        clone.authJson = this.authJson;

        return clone;
    }
}
