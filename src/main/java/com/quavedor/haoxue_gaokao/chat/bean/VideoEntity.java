package com.quavedor.haoxue_gaokao.chat.bean;

/**
 * Video entity.
 */
public class VideoEntity {
    
    /**
     * The file title. 
     */
    public String title;
    
    /**
     * The file path. 
     */
    public String filePath;
    
    /**
     * The file ID. 
     */
    public int ID;
    
    /**
     * The file size.
     */
    public int size;
    
    /**
     * The file duration.
     */
    public int duration;
}
