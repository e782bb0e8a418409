package com.valratro.alansdk.alanbase;

import com.valratro.alansdk.AlanConfig;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class SdkParams implements Serializable 
{
    @SerializedName("server") 
    public String server;

    @SerializedName("projectId") 
    public String projectId;

    @SerializedName("dialogId") 
    public String dialogId;

    @SerializedName("video_json") 
    public String videoJson;
    
    /**
     * Carries server, project and dialog only, not videoJson; server must be non-null for
     * setServer.
     */
    public AlanConfig toConfig() {

        return AlanConfig.builder()
            .setServer(server)
            .setProjectId(projectId)
            .setDialogId(dialogId)
            .build();
    }
}
