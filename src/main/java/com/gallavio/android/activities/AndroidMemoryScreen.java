/*
 * Runs a pairs-matching card game on a grid of twenty image views, dealing ten faces twice each at
 * random. onCreate builds the faces (nine captioned drawables plus one special card taken from
 * recent gallery thumbnails or fallback drawables), shuffles pair values into mCardCouples, and
 * binds each view to its value through its tag and a two-state drawable. cardClick drives each
 * turn: a first click remembers the card, and a second either keeps both face up or flips both
 * back after briefly locking the whole grid. A matched captioned face opens the info panel, and
 * closing it, like any other match, runs checkFinish, which shows the score dialog once every card
 * is face up.
 */
package com.gallavio.android.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.gallavio.android.AppInitializer;
import com.gallavio.client.refreshable.RefreshablePluginManager;
import com.gallavio.storage.QueryFilter;
import com.gallavio.storage.QueryResult;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;
import com.jazz.androidsync.R;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class AndroidMemoryScreen extends Activity {

    private static final String TAG_LOG      = "AndroidMemoryScreen";

    /**
     * Twenty views hold ten pair values, so createCouples produces TOTAL_CARDS / 2 distinct
     * values, each used as an index into mCardFrontResources.
     */
    private final static int TOTAL_CARDS     = 20;
    /**
     * Faces 0 to TEAM_MEMBERS - 1 are the captioned drawables and index TEAM_MEMBERS is the
     * special card, giving TEAM_MEMBERS + 1 faces, one per pair value.
     */
    private final static int TEAM_MEMBERS    = 9;
    /**
     * Ids passed to showDialog and resolved in onCreateDialog.
     */
    private final static int DIALOGID_WELCOME= 10;
    private final static int DIALOGID_WON    = 11;

    /**
     * First card of the current turn, or null when no card waits for a partner; cleared on a match
     * or after the mismatch delay.
     */
    private ImageView mSelectedCard;
    private ImageView[] mCardViews;
    /**
     * Pair value per grid position: entry i is the face index shown by view i, and each value
     * appears exactly twice.
     */
    private int[] mCardCouples = new int[TOTAL_CARDS];
    private CardFront[] mCardFrontResources;
    private View mLayInfoPanel;
    private ImageView mImgInfoPanel;
    private TextView mTxtInfoPanel;
    /**
     * Counts second clicks, that is pairs tried, and is the divisor of the final score.
     */
    private int attempts=0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.actmemory);

        mLayInfoPanel = findViewById(R.id.memory_layinfopanel);
        // Tapping the enlarged panel closes it, which also checks whether the game has just ended.
        mLayInfoPanel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                hideInfoPanel();
            }});
        mImgInfoPanel = (ImageView) findViewById(R.id.memory_imginfopanel);
        mTxtInfoPanel = (TextView) findViewById(R.id.memory_txtinfopanel);

        // A non-null caption makes each of these faces a team member, so each keeps a separate
        // large drawable for the panel.
        mCardFrontResources = new CardFront[TEAM_MEMBERS + 1];
        //Specify Team Member Names and Pictures
        mCardFrontResources[0] = new CardFront(R.drawable.memory_cardimg01, "Luca Bianchi");
        mCardFrontResources[1] = new CardFront(R.drawable.memory_cardimg02, "Giulia Neri");
        mCardFrontResources[2] = new CardFront(R.drawable.memory_cardimg03, "Paolo Verdi");
        mCardFrontResources[3] = new CardFront(R.drawable.memory_cardimg04, "Sara Russo");
        mCardFrontResources[4] = new CardFront(R.drawable.memory_cardimg05, "Marta Galli");
        mCardFrontResources[5] = new CardFront(R.drawable.memory_cardimg06, "Davide Conti");
        mCardFrontResources[6] = new CardFront(R.drawable.memory_cardimg07, "Elena Fontana");
        mCardFrontResources[7] = new CardFront(R.drawable.memory_cardimg08, "Giorgio Rinaldi");
        mCardFrontResources[8] = new CardFront(R.drawable.memory_cardimg09, "Chiara Lombardi");

        // Scan user pictures to find a cover for the special card
        List<CardFront> uCards = getUserPictures();
        // Fallback images, in case the user pictures are not enough
        uCards.add(new CardFront(R.drawable.memory_egg));
        uCards.add(new CardFront(R.drawable.common_imgapplogo));
        uCards.add(new CardFront(R.drawable.common_imgwarning));
        uCards.add(new CardFront(R.drawable.common_imgcompleted));
        // Takes index 3 of the combined list: with four or more readable user thumbnails this is
        // the fourth user picture, otherwise a fallback; with two user pictures the list is u0,
        // u1, egg, app logo, warning, completed, and index 3 is the app logo.
        mCardFrontResources[TEAM_MEMBERS] = uCards.get(3);

        //Make random couples
        createCouples();

        //Assign the cards
        mCardViews = new ImageView[TOTAL_CARDS];
        // Must run after createCouples, since each view takes its tag and face from mCardCouples
        // at its own position.
        assignMemoryCardView(0, R.id.memory_card01);
        assignMemoryCardView(1, R.id.memory_card02);
        assignMemoryCardView(2, R.id.memory_card03);
        assignMemoryCardView(3, R.id.memory_card04);
        assignMemoryCardView(4, R.id.memory_card05);
        assignMemoryCardView(5, R.id.memory_card06);
        assignMemoryCardView(6, R.id.memory_card07);
        assignMemoryCardView(7, R.id.memory_card08);
        assignMemoryCardView(8, R.id.memory_card09);
        assignMemoryCardView(9, R.id.memory_card10);
        assignMemoryCardView(10, R.id.memory_card11);
        assignMemoryCardView(11, R.id.memory_card12);
        assignMemoryCardView(12, R.id.memory_card13);
        assignMemoryCardView(13, R.id.memory_card14);
        assignMemoryCardView(14, R.id.memory_card15);
        assignMemoryCardView(15, R.id.memory_card16);
        assignMemoryCardView(16, R.id.memory_card17);
        assignMemoryCardView(17, R.id.memory_card18);
        assignMemoryCardView(18, R.id.memory_card19);
        assignMemoryCardView(19, R.id.memory_card20);

        // None card selected initially
        mSelectedCard = null;


        // The welcome dialog appears only on a fresh start, while createCouples above runs on
        // every onCreate, so a recreated screen still gets a new deal.
        if (savedInstanceState == null) {
            showDialog(DIALOGID_WELCOME);
            this.attempts=0;
        }

    }

    @Override
    protected Dialog onCreateDialog(int id) {

        DialogInterface.OnClickListener listener;
        String            message;

        switch (id) {
            case DIALOGID_WELCOME:
                message  = "Know the Team!";
                listener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) { }
                };
                break;
            case DIALOGID_WON:
                // Ten pairs need at least ten tries, so a perfect game scores round(1000 / 10) =
                // 100% and twenty tries give round(1000 / 20) = 50%; once all ten pairs are
                // matched attempts is at least ten.
                message  = "Your score: "+Math.round(1000.0f/this.attempts)+"%";
                listener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Confirming the result closes the game screen.
                        AndroidMemoryScreen.this.finish();
                    }
                };
                break;

            default:
                return super.onCreateDialog(id);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Both dialogs are not cancelable, so only the OK button dismisses them.
        builder.setTitle("Easter Egg")
        .setMessage(message)
        .setPositiveButton("OK", listener)
        .setCancelable(false)
        .setIcon(R.drawable.memory_egg);

        return builder.create();
    }

    /**
     * Assign the matching couple to the card view specified by the parameter resid. The viewid parameter indicate
     * the position of the card inside the view. Then clear the card image.
     */
    private void assignMemoryCardView(int viewid, int resId) {
        final ImageView cardView = (ImageView) findViewById(resId);
        mCardViews[viewid] = cardView;

        // The tag is the boxed pair value; cardClick compares tags with equals and uses the value
        // to index mCardFrontResources.
        cardView.setTag(mCardCouples[viewid]);
        cardView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                cardClick((ImageView) v);
            }});

        // Disabled means face up: the first state shows the face when state_enabled is absent, and
        // the empty state set matches everything else, so an enabled card shows the back; the
        // first matching state wins, so this order matters.
        StateListDrawable sd = new StateListDrawable();
        sd.addState(new int[]{-android.R.attr.state_enabled}, mCardFrontResources[mCardCouples[viewid]].getSmall());
        sd.addState(new int[]{}, getResources().getDrawable(R.drawable.square_accent));
        cardView.setImageDrawable(sd);
    }

    private void cardClick(final ImageView cardimage) {
        // execute runs onPreExecute at once on the calling UI thread, so the card is disabled
        // (turned face up and made unclickable) before the checks below; the background step does
        // nothing.
        new AsyncTask<Void, Void, Void>(){

            @Override
            protected void onPreExecute() {
                cardimage.setEnabled(false);
            }
            @Override
            protected Void doInBackground(Void... params) {
                return null;
            }
        }.execute();

        if (mSelectedCard == null) {
            // None card was selected. now one is selected
            mSelectedCard = cardimage;
        }
        else {
            // Every second card counts as one try, matched or not.
            this.attempts++;

            // Integer tags compare by value, so two views dealt the same pair value match.
            if (mSelectedCard.getTag().equals(cardimage.getTag())) {
                // Matching,  discover the card...
                mSelectedCard = null;
                //...but if it's a team member, show the bio!
                Integer asIndex = (Integer) cardimage.getTag();
                // For captioned faces the finish check waits until the panel is closed in
                // hideInfoPanel; other faces are checked at once.
                if (mCardFrontResources[asIndex].isTeamMember()) {
                    magnifyCard(asIndex);
                }
                else {
                    checkFinish();
                }
            }
            else {
                // No matching, second card deselected (selected again)
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected void onPreExecute() {
                        // Nasty situation, lock the screen
                        for (ImageView card: mCardViews) {
                            if (card != null)
                            card.setClickable(false);
                        }
                   }
                    @Override
                    protected Void doInBackground(Void... params) {
                        try { Thread.sleep(750); }
                        catch (InterruptedException e) { }
                        return null;
                    }
                    @Override
                    protected void onPostExecute(Void result) {
                        // unlock, unselect the previous card
                        for (ImageView card: mCardViews) {
                            if (card != null)
                            card.setClickable(true);
                        }
                        // Re-enabling turns both cards face down again; clearing the selection
                        // last starts a fresh turn.
                        mSelectedCard.setEnabled(true);
                        cardimage.setEnabled(true);
                        mSelectedCard = null;
                    }
                }.execute();
            }
        }
    }

    private void magnifyCard(Integer asIndex) {
        // Opens the panel with the large drawable, showing the caption row only for a non-empty
        // description; a card without a large drawable opens nothing.
        CardFront aCard = mCardFrontResources[asIndex];
        if (aCard.getLarge() != null) {
            mImgInfoPanel.setImageDrawable(aCard.getLarge());
            if (StringUtil.isNotNullNorEmpty(aCard.getDescription())) {
                mTxtInfoPanel.setText(aCard.getDescription());
                showInfoPanel(true);
            }
            else showInfoPanel(false);
        }
    }

    /**
     * Check if the game is complete, i.e. no child view is enabled (all cards discovered)
     */
    private void checkFinish() {
        // An enabled view is still face down, so the game goes on; only a grid with every view
        // disabled reaches the result dialog.
        for (ImageView aView: mCardViews)
            if (aView.isEnabled())
                return;
        showDialog(DIALOGID_WON);
    }

    /**
     * Create randomly cards in couples
     */
    private void createCouples() {
        // Builds the list 0,0,1,1,...,9,9 and then draws from it at random without replacement.
        List<Integer> myCards = new ArrayList<Integer>();
        int index;
        Integer card = 0;
        while (myCards.size() < TOTAL_CARDS) {
            myCards.add(card);
            myCards.add(card);
            card++;
        }
        for (int i=0; i< TOTAL_CARDS;i++) {
            // Scaling Math.random() by the remaining size and rounding up gives a 1-based pick;
            // with 20 left and 0.43, 8.6 rounds up to 9, get(8) returns value 4, and removing it
            // keeps each value dealt exactly twice.
            index = (int) Math.ceil(Math.random() * myCards.size());
            mCardCouples[i] = myCards.get(index-1);
            myCards.remove(index-1);
        }
    }

    /**
     * Handle the back button of the phone, to clear the info panel if showed
     */
    public void onBackPressed() {
        if (mLayInfoPanel.getVisibility() == View.VISIBLE) hideInfoPanel();
        else super.onBackPressed();
    }

    // Manage the panel status
 	public void hideInfoPanel() {
 	    // Closing the panel is where a matched captioned pair reaches the finish check, because
 	    // cardClick skips it for those cards.
 	    mLayInfoPanel.setVisibility(View.GONE);
 	   checkFinish();
 	}
    public void showInfoPanel(boolean showText) {
 	    // With showText false only the image is shown and the caption row is hidden.
 	    mLayInfoPanel.setVisibility(View.VISIBLE);
 	    if (showText)
 	       mTxtInfoPanel.setVisibility(View.VISIBLE);
 	    else
            mTxtInfoPanel.setVisibility(View.GONE);
 	}


 	/**
 	 * Returns at most 5 cards, taken from rows with a non-empty, readable thumbnail. On any failure it
 	 * logs and returns the cards collected so far, which may be none.
 	 */
 	private List<CardFront> getUserPictures() {
        List<CardFront> uCards = new ArrayList<CardFront>();
        // Reads the metadata table of the gallery plugin through the application controller.
        Table mTable = AppInitializer.i(getApplicationContext()).
                getController().getRefreshablePluginManager().getRefreshablePlugin(RefreshablePluginManager.GALLERY_ID).getMetadataTable();
        QueryResult mCursor = null;

        String thumb, preview;
        try {
            mTable.open();
            QueryFilter mFilter = mTable.createQueryFilter();
            // Only rows passing the value filter on the deleted column are read, ordered by
            // creation_date.
            mFilter.addValueFilter(mTable.getColIndexOrThrow("deleted"), true, 0, 0L);
            mCursor = mTable.query(mFilter, mTable.getColIndexOrThrow("creation_date"), false );
            // Stops after five usable cards; rows with an empty thumbnail path, or whose thumbnail
            // fails to decode so getSmall is null, are skipped and not counted.
            while (uCards.size() < 5 && mCursor.hasMoreElements()) {
                Tuple row = mCursor.nextElement();
                thumb   = row.getStringField(mTable.getColIndexOrThrow("thumbnail_path"));
                preview = row.getStringField(mTable.getColIndexOrThrow("preview_path"));
                if (StringUtil.isNotNullNorEmpty(thumb)) {
                    CardFront uCard = new CardFront(thumb, preview);
                    if (uCard.getSmall() != null)
                        uCards.add(uCard);
                }
            }
        }
        catch (Throwable q) {
            Log.error(TAG_LOG, "Unable to pick user pictures", q);
        } finally {
            if (mTable != null)
                try {mTable.close(); } catch (Throwable t) {}
            if (mCursor != null)
                mCursor.close();
        }
        return uCards;
    }

 	/**
     * An every card is represented by a resource id and by a text (optional).
     * if it refers to a team member, it's a string not null
     */
    public class CardFront {

        /**
         * Any non-null description, even an empty one, marks a team member; magnifyCard then only
         * hides the caption row.
         */
        private String description = null;
        private Drawable small = null;
        /**
         * Set for captioned faces and for user pictures with a preview path, null otherwise.
         */
        private Drawable large = null;

        /**
         * Uncaptioned resource face, with no large drawable.
         */
        public CardFront(int onlychange) {
            this(onlychange, (String)null);
        }
        // Set the accessor for the picture from a drawable resource
        public CardFront(int onlychange, String info) {
            super();
            this.description = info;
            this.small = AndroidMemoryScreen.this.getResources().getDrawable(onlychange);
            // Instantiate a new drawable to be scaled, or instance would be shared between the calling resources
            if (isTeamMember()) {
                small.mutate();
                this.large = AndroidMemoryScreen.this.getResources().getDrawable(onlychange);
            }
        }
        // Set the accessor for the picture from a content uri
        public CardFront(String thumbPath, String imgPath) {
            super();
            this.description = null;
            InputStream in = null;
            try {
                in = getContentResolver().openInputStream(Uri.parse(thumbPath));
                // On any failure small stays null, which getUserPictures uses to drop the card.
                this.small = Drawable.createFromStream( in ,thumbPath);
            }
            catch (Exception eq) { Log.error(TAG_LOG, "Issue loading user thumbnails"); }
            finally {
                if (in != null)
                    try { in.close(); } catch (Exception e) { }
            }
            // The preview path only decides whether a large image exists; large is the same
            // drawable object as small, and imgPath itself is never loaded.
            if (StringUtil.isNotNullNorEmpty(imgPath)) {
                if (small != null) {
                    small.mutate();
                }
                this.large = small;
            }
        }

        /**
         * The card image, to be scaled and anything else
         */
        public Drawable getSmall() {
            return small;
        }

        /**
         * The magnified image, null if the card has none
         */
        public Drawable getLarge() {
            return large;
        }

        /**
         * If info is provides, it's a team member
         */
        public boolean isTeamMember() {
            return description != null;
        }

        /**
         * Description optional for team members, null otherwise
         */
        public String getDescription() {
            return description;
        }
    }

}
