package com.gallavio.client.ui;

/**
 * An object used to pass the content of a Crouton between the view and the
 * controller.
 * 
 * Each Crouton can be of a certain type; multiple croutons of the same type
 * cannot be shown all together (if a new one must be shown, the old ones are
 * first hidden)
 *
 */
public class CroutonContent {
    
    /**
     * The crouton type
     * 
     */
    public static enum CroutonCategory {
        /**
         * Also used to hide every crouton of one kind at once; see DisplayManager.hideAllCroutons.
         */
        CONNECTIVITY_WARNING, ERROR_NOTIFICATION, HINT, CHROMECAST_CASTING;
    }

    /**
     * NO_IMAGE is null while DEFAULT_IMAGE is a shared non-null Box, so "no image" and "default
     * image" stay distinguishable.
     */
    public static final Box NO_IMAGE = null;

    public static final Box DEFAULT_IMAGE = new Box(null);

    /**
     * As a packed ARGB int, -1 equals 0xFFFFFFFF.
     */
    public static final int DEFAULT_COLOR = -1;

    /**
     * 255 is the top of the 0 to 255 alpha range, so fully opaque by default.
     */
    public static final int DEFAULT_ALPHA = 255;

    // Interface to allow handling clicks on crouton
    public interface OnClickListener {
        boolean onClick(Screen currentScreen);
    }

    // Keep track of the last assigned id
    private static Long lastId = 0L;

    // The crouton text
    private String text;

    // The crouton category
    private CroutonCategory category;

    // The crouton id
    private Long id;

    // The crouton image. Leave this field empty if no image is desired
    private Box image;

    // Listener for crouton click events
    private OnClickListener onClickListener;

    // Make crouton permanent. When shown a permanent crouton will be bound to
    // the Application and it will still be visible if the hosting Activity
    // is closed.
    private boolean permanent;

    // Background color for the notification crouton
    private int backgroundColor = DEFAULT_COLOR;

    // The amount of alpha for the crouton background
    private int alphaOnBackground = DEFAULT_ALPHA;

    // Text color for the snackbar crouton
    private int foregroundColor = DEFAULT_COLOR;

    // Show the crouton when the user is browsing album, photo or video items
    private boolean showOnItems = false;

    /**
     * Create a crouton with specified text and type
     * 
     * @param text
     *            The text to be displayed by the Crouton
     * @param category
     *            The Crouton category: used to describe the category of message to be displayed
     *            This is also used to prevent multiple croutons of the same type to be
     *            shown in sequence.
     */
    public CroutonContent(String text, CroutonCategory category) {
        this.text = text;
        this.category = category;
        // The lock is on the class, not on lastId, because ++ on a Long rebinds the field to a new
        // object. Ids start at 1 and increase in creation order, so two croutons never share an
        // id.
        synchronized (CroutonContent.class) {
            // ++lastId boxes a new Long each time, so the returned id object is never shared with
            // lastId afterwards.
            this.id = ++lastId;
        }
    }
    
    /**
     * Return the Crouton text
     *
     * @return the text
     */
    public String getText() {
        return text;
    }

    /**
     * Return the Crouton category
     * 
     * @return the category
     */
    public CroutonCategory getCategory() {
        return category;
    }
    
    /**
     * Sets if the crouton must be permanent (i.e. the crouton view is a child
     * of the Application and so it will still be visible when the hosting
     * Activity is closed).
     * 
     * @param isPermanent
     *            if set to true the crouton is permanent and it will then be
     *            bound to the Application.
     */
    public void setPermanent(boolean isPermanent) {
        this.permanent = isPermanent;
    }

    /**
     * Return if the crouton is permanent (i.e. the crouton view is a child of
     * the Application and so it will still be visible when the hosting Activity
     * is closed).
     * 
     * @return isPermanent if set to true the crouton is permanent and it will
     *         then be bound to the Application.
     */
    public boolean isPermanent() {
        return this.permanent;
    }

    /**
     * Set the background color of the crouton view
     * 
     * @param backgroundColor
     *            the new background color
     */
    public void setBackgroundColor(int backgroundColor) {
        // The color is stored as given. DEFAULT_COLOR means no override.
        this.backgroundColor = backgroundColor;
    }

    /**
     * Set the foreground color of the crouton view This color is used by the
     * snackbar to color the view text
     *
     * @param foregroundColor
     *            the new foreground color
     */
    public void setForegroundColor(int foregroundColor) {
        this.foregroundColor = foregroundColor;
    }

    /**
     * Set the image of the Crouton
     * 
     * @param image
     *            the new image
     */
    public void setImage(Box image) {
        this.image = image;
    }

    /**
     * Return the Crouton ID.
     * 
     * @return the ID
     */
    public Long getId() {
        return id;
    }

    /**
     * Return the Crouton background color as int
     * 
     * @return the Color
     */
    public int getBackgroundColor() {
        return backgroundColor;
    }

    /**
     * Return the Crouton text color as int
     * 
     * @return the Color
     */
    public int getForegroundColor() {
        return foregroundColor;
    }

    /**
     * Return the Crouton image.
     * 
     * @return the image
     */
    public Box getImage() {
        return image;
    }

    public void setOnClickListener(OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    /**
     * Returns true is the crouton must also be displayed when browsing albums,
     * photos or videos
     * 
     * @return showOnItems true if the crouton must be shown when browsing
     *         media items
     */
    public boolean isShowOnItems() {
        return showOnItems;
    }

    /**
     * Set to true if the crouton must be displayed when browsing albums, photos
     * or videos
     * 
     * @param showOnItems
     *            if set to true the crouton will be shown when browsing
     *            media items
     */
    public void setShowOnItems(boolean showOnItems) {
        this.showOnItems = showOnItems;
    }

    /**
     * Get the amount of transparency for the Crouton background
     *
     * @return the amount of alpha
     *
     */
    public int getAlphaOnBackground() {
        return alphaOnBackground;
    }

    /**
     * Set the amount of transparency (alpha component of color) to be applied on Crouton background
     *
     * @param alphaOnBackground
     *          the alpha component to be used on the Crouton background
     */
    public void setAlphaOnBackground(int alphaOnBackground) {
        // No range check here. The default suggests 0 to 255.
        this.alphaOnBackground = alphaOnBackground;
    }

    /**
     * Returns false when no listener is set; otherwise the listener's result.
     */
    public boolean onClick(Screen currentScreen) {
        if (onClickListener != null) {
            return onClickListener.onClick(currentScreen);
        } else {
            return false;
        }
    }

    @Override
    public String toString() {
        // Shows only the text, not the id or category.
        return "Crouton = " + getText();
    }
}
