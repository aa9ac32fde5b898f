/*
 * Gson shape of a response whose data array holds entries, each with a thumbnail and a
 * standard-resolution image given by URL, width and height.
 */
package com.brisatix.objects;

public class InstagramImagesResponse {

    public InstagramData[] data;

    public class InstagramData {
        public InstagramImages images;
    }

    public class InstagramImages {
        public SingleInstagramImage thumbnail;
        public SingleInstagramImage standard_resolution;
    }

    public class SingleInstagramImage {
        public String url;

        public int width;
        public int height;
    }

}
