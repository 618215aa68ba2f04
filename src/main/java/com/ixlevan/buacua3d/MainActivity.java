/*
 * Runs a shake-and-reveal table screen for three cards, with results rolled locally or received
 * from a socket.io server and drawn under a cover image. onCreate loads or creates a persisted
 * Key, builds the XocDia state from it, opens the socket and wires up the buttons. The isDaXoc
 * flag makes each press of the shake/open button alternate between two actions. A roll drops the
 * cover, shakes the plate, emits the result and draws it in the plate. A reveal lifts the cover,
 * highlights the winning faces and chains their sounds. The socket listeners and the button
 * handlers share one xocDia instance, and every UI change runs on the main thread.
 */
package com.ixlevan.buacua3d;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.github.nkzawa.emitter.Emitter;
import com.github.nkzawa.socketio.client.IO;
import com.github.nkzawa.socketio.client.Socket;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.net.URISyntaxException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {
    private MediaPlayer nhacNen;
    private ConstraintLayout boLac;
    private ImageView imRSNai, imRSBau, imRSGa, imRSCa, imRSCua, imRSTom;
    private ImageView thau, btnSpeaker, btnXocMo;
    private Button btnOnOff, btnEm1, btnEm2, btnEm3;
    private ImageView card_1,card_2, card_3;
    private TextView txtVersion;
    /**
     * True between a finished roll and the next reveal, and it decides which branch XocDiaFunction
     * takes.
     */
    private boolean isDaXoc = false;
    private XocDia xocDia;
    private KeyPrefs prefs;
    private Key key;
    private Context context;
    /**
     * The first character of a generated key id, and also the key under which KeyPrefs stores that
     * Key.
     */
    private String gameId = "3";
    /**
     * Only assigned when a new key is generated; XocDia reads its own copies of these two digits
     * back from the id string.
     */
    private int indexCT = 1;
    private int numForCT = 1;
    /**
     * isPlay tracks whether the background music is playing, and onOff tracks whether the three
     * lamCai buttons are visible.
     */
    private boolean isPlay = false,  onOff = false;
    /**
     * The players of the current result-sound chain, which stay referenced until the next
     * playSound4FileList call releases them.
     */
    private ArrayList<MediaPlayer> mPlayerList = new ArrayList<MediaPlayer>();
    private AdView mAdView;
    private Socket mSocket;
    /**
     * Socket callbacks arrive off the UI thread, so the work is posted with runOnUiThread. A
     * remote result is ignored while the plate is open, so a reveal on screen is not redrawn under
     * the player.
     */
    public final Emitter.Listener ketQuaRemote = new Emitter.Listener(){
        @Override
        public void call(final Object... args) {
            runOnUiThread(new Runnable(){
                @Override
                public void run() {
                    if (!MainActivity.this.xocDia.isDangMo()) {
                        JSONObject dulieu = (JSONObject) args[0];
                        MainActivity.this.xocDia.fromJSONObject(dulieu);
                        // fromJSONObject stores the received values as indexes, so they are shown,
                        // and later opened, through the mapping like a rolled result.
                        MainActivity.this.setKetQuaTrongDia(MainActivity.this.xocDia);
                    }
                }
            });
        }
    };

    /**
     * Binds the first remote id it receives to this game and persists it, then compares later ids
     * against it. The reply carries the game id and a status code: "01" when newly linked, "04"
     * for the already linked remote and "03" for any other remote.
     */
    public final Emitter.Listener kiemTraGameCoMaDieuKhien = new Emitter.Listener(){
        @Override
        public void call(final Object... args) {
            runOnUiThread(new Runnable(){
                @Override
                public void run() {
                    String idRemote = (String) args[0];
                    String statusCode;
                    if (MainActivity.this.key.getIdRemote().equals("") ){
                        MainActivity.this.key.setIdRemote(idRemote);
                        MainActivity.this.prefs.setKey(key,gameId);
                        txtVersion.setText("Version: " + MainActivity.this.key.getId() +"." + MainActivity.this.key.getIdRemote());
                        statusCode = "01"; //da lien ket remote vao game nay
                    }else{
                        statusCode = (MainActivity.this.key.getIdRemote().equals(idRemote)) ? "04" : "03";//04: cung remote da lien ket, 03: remote khac
                    }
                    // A failed put is only printed, and the reply is still emitted with whatever
                    // fields were set.
                    JSONObject dulieu = new JSONObject();
                    try {
                        dulieu.put("idGame",MainActivity.this.key.getId());
                        dulieu.put("statusCode",statusCode);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    mSocket.emit("ket-qua-kiem-tra-game-co-ma-dieu-khien", dulieu);
                }
            });
        }
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fullscreen flags are set before setContentView so the layout is inflated into the
        // fullscreen window.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_main);

        // ads
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });

        mAdView = findViewById(R.id.adView1);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        context = getApplicationContext();
        boLac = findViewById(R.id.boLac);
        card_1 = findViewById(R.id.imCard1);
        card_2 = findViewById(R.id.imCard2);
        card_3 = findViewById(R.id.imCard3);
        imRSNai = findViewById(R.id.imRSNai);
        imRSBau = findViewById(R.id.imRSBau);
        imRSGa = findViewById(R.id.imRSGa);
        imRSCa = findViewById(R.id.imRSCa);
        imRSCua = findViewById(R.id.imRSCua);
        imRSTom = findViewById(R.id.imRSTom);
        thau = findViewById(R.id.imThau);
        btnSpeaker = findViewById(R.id.imSpeaker);
        btnXocMo = findViewById(R.id.btnXocMo);
        btnOnOff = findViewById(R.id.btnOnOff);
        btnEm1 = findViewById(R.id.btnEm1);
        btnEm2 = findViewById(R.id.btnEm2);
        btnEm3 = findViewById(R.id.btnEm3);
        txtVersion = findViewById(R.id.txtVersion);
        prefs = new KeyPrefs(context);
        // Stored keys are looked up by gameId, so each game keeps its own id and linked remote.
        key = prefs.getKey(this.gameId);

        // A fresh key is made when none is stored or its id is empty, and it starts with no linked
        // remote.
        if (key == null || "".equals(key.getId())) {
            key = new Key();
            key.setAppType("game_management");
            key.setDemoRoom("ch_play_bau_cua_3d");
            key.setIdRemote("");

            //chua co key: id gom 6 so ( gameID + indexCT + numForCT + 3 so ngau nhien)
            int randomDigits = Utils.generateRandomDigits(3);
            // Both ranges are inclusive and give single digits (1..5 and 2..7), which keeps the id
            // at exactly six characters.
            indexCT = Utils.getRandomNumberInRange(1,5);
            numForCT = Utils.getRandomNumberInRange(2,7);
            // Worked example: gameId "3", indexCT 2, numForCT 4, randomDigits 517 gives "324517".
            // XocDia reads characters 1 and 2 back as indexOfCT and numForCT, so this layout must
            // stay in step with its constructor.
            String id = String.format("%s%d%d%d",gameId,indexCT,numForCT,randomDigits);
            key.setId(id);
            // The key is saved at once, so later launches reuse the same id and the same CT
            // digits.
            prefs.setKey(key,gameId);
        }
        //version = idGame.idRemote
        if (key.getIdRemote().equals("")){
            txtVersion.setText("Version: " + key.getId());
        }else{
            txtVersion.setText("Version: " + key.getId() +"." + key.getIdRemote());
        }

        nhacNen = Utils.playAssetSound(getApplicationContext(), "sound/chuctet.wav", false,false);
        // xocDia is built only after the key is final, so its indexOfCT and numForCT come from the
        // stored id.
        xocDia = new XocDia(key);
        try {
            IO.Options options = new IO.Options();
            // The key's string form is sent as the connection query string, and the server URL
            // comes from the default preference "serverUrl" with a fixed fallback.
            options.query = xocDia.getKey().toString();
            mSocket = IO.socket(PreferenceManager.getDefaultSharedPreferences(this)
                    .getString("serverUrl", "https://game-server.example"), options);
        } catch (URISyntaxException e) {
            Log.e("Loi ket noi",e.getMessage());
        }
        mSocket.connect();
        mSocket.on("ketquaremote", ketQuaRemote);
        mSocket.on("kiem-tra-game-co-ma-dieu-khien", kiemTraGameCoMaDieuKhien);
        // The icon shows the action a press will take: mute while music plays, speaker while it
        // does not. isPlay is still false here.
        if (isPlay){
            btnSpeaker.setImageResource(R.drawable.mute);
        }else {
            btnSpeaker.setImageResource(R.drawable.speaker);
        }
        // Toggles the background player. pause keeps the playback position, so the next start
        // resumes from there.
        btnSpeaker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isPlay){
                    btnSpeaker.setImageResource(R.drawable.speaker);
                    nhacNen.pause();
                    isPlay = false;
                }else{
                    btnSpeaker.setImageResource(R.drawable.mute);
                    nhacNen.start();
                    isPlay = true;
                }
            }
        });

        btnXocMo.setImageResource(R.drawable.btn_xoc);
        btnXocMo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                XocDiaFunction();
            }
        });

        // The three lamCai buttons stay hidden until btnOnOff toggles them.
        btnEm1.setVisibility(View.INVISIBLE);
        btnEm2.setVisibility(View.INVISIBLE);
        btnEm3.setVisibility(View.INVISIBLE);

        btnOnOff.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                if (onOff){
                    btnEm1.setVisibility(View.INVISIBLE);
                    btnEm2.setVisibility(View.INVISIBLE);
                    btnEm3.setVisibility(View.INVISIBLE);
                    onOff = false;
                }else{
                    btnEm1.setVisibility(View.VISIBLE);
                    btnEm2.setVisibility(View.VISIBLE);
                    btnEm3.setVisibility(View.VISIBLE);
                    onOff = true;
                }
            }
        });

        // Each lamCai button passes two face values to exclude: {0,5}, {1,4} or {2,3}. They only
        // affect a reveal (isDaXoc true); when pressed on an uncovered plate they start an
        // ordinary roll, because lamCai is only read in the reveal branch.
        btnEm1.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                XocDiaFunction(true,new int[] {0,5});
            }
        });
        btnEm2.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                XocDiaFunction(true,new int[] {1,4});
            }
        });
        btnEm3.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                XocDiaFunction(true,new int[] {2,3});
            }
        });
    }
    @Override
    protected void onDestroy() {
        // The client keeps the socket for the next activity, so this one's listeners are removed.
        mSocket.off("ketquaremote", ketQuaRemote);
        mSocket.off("kiem-tra-game-co-ma-dieu-khien", kiemTraGameCoMaDieuKhien);
        mSocket.disconnect();
        super.onDestroy();
    }
    /**
     * An ordinary press of the shake/open button, without lamCai exclusions.
     */
    public void XocDiaFunction(){
        XocDiaFunction(false,null);
    }
    /**
     * The button is locked for time ms: 1400 for a roll, which chains the day_chen animation on
     * thau and then the shake on boLac, and 200 for a reveal. lamCai and array are only used when
     * the plate is covered.
     */
    public void XocDiaFunction(final boolean lamCai, final int[] array){
        long time = 200;
        btnXocMo.setClickable(false);//disable button xoc/mo
        if (!isDaXoc) {
            time = 1400;
            Animation animation = AnimationUtils.loadAnimation(MainActivity.this, R.anim.day_chen);
            animation.setAnimationListener(new Animation.AnimationListener() {
                public void onAnimationStart(Animation animation) {
                    Utils.playAssetSound(getApplicationContext(),"sound/bau_cua_lac.wav",false,true);
                    MainActivity.this.thau.setVisibility(View.VISIBLE);
                }
                public void onAnimationEnd(Animation animation1) {
                    // Passing null resets all six result icons to their plain images and plays no
                    // sound, which clears the previous round before the new roll.
                    MainActivity.this.setKetQuaBenNgoaiDia(null);
                    Animation animation = AnimationUtils.loadAnimation(MainActivity.this, R.anim.shake);
                    animation.setAnimationListener(new Animation.AnimationListener() {
                        public void onAnimationStart(Animation animation) {
                            // The roll happens when the shake starts, so the mapped result is
                            // emitted before the animation finishes.
                            xocDia.Xoc();// random ket qua xoc
                            mSocket.emit("ket-qua-van-hien-tai", xocDia.toJSONObject());
                        }
                        public void onAnimationEnd(Animation animation) {
                            MainActivity.this.setKetQuaTrongDia(MainActivity.this.xocDia);
                            // isDaXoc flips only when the shake ends, so the next press reveals.
                            isDaXoc = true;
                        }
                        public void onAnimationRepeat(Animation animation) {
                        }
                    });
                    boLac.startAnimation(animation);
                }
                public void onAnimationRepeat(Animation animation) {
                }
            });
            thau.startAnimation(animation);

            // The icon switches to "open" at the moment of the press, before the animations run.
            btnXocMo.setImageResource(R.drawable.btn_mo);
        } else {
            Animation animation = AnimationUtils.loadAnimation(MainActivity.this, R.anim.mo_chen);
            animation.setAnimationListener(new Animation.AnimationListener() {
                public void onAnimationStart(Animation animation) {
                    // With lamCai the cards are re-rolled as the cover lifts, with the excluded
                    // faces left out. They then hold face values rather than indexes, so they are
                    // drawn and emitted with the lamCai flag to skip the mapping.
                    if(lamCai){
                        MainActivity.this.xocDia.Xoc(lamCai, array);// random ket qua xoc
                        MainActivity.this.setKetQuaTrongDia(MainActivity.this.xocDia, lamCai);
                        mSocket.emit("ket-qua-van-hien-tai", xocDia.toJSONObject(lamCai));
                    }
                }
                public void onAnimationEnd(Animation animation1) {
                    // Mo marks the plate open, which makes ketQuaRemote ignore results until the
                    // next roll. The same lamCai flag is passed on, so the cards are read as raw
                    // values or through the mapping, matching how they were rolled.
                    MainActivity.this.xocDia.Mo();
                    mSocket.emit("dang-mo-chen", MainActivity.this.xocDia.getKey().getRoomId());
                    MainActivity.this.setKetQuaBenNgoaiDia(MainActivity.this.xocDia,lamCai);
                    MainActivity.this.thau.setVisibility(View.INVISIBLE);
                    // The next press starts a new roll.
                    isDaXoc = false;
                }

                public void onAnimationRepeat(Animation animation) {
                }
            });
            thau.startAnimation(animation);
            btnXocMo.setImageResource(R.drawable.btn_xoc);

        }
        //Enable button xoc/mo
        final long finalTime = time;
        // A Handler with no looper argument binds to the current thread's looper, here the main
        // thread, so the click state is restored on the UI thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                btnXocMo.setClickable(true);
            }
        }, finalTime);
    }
    /**
     * Called with null only to reset the result icons.
     */
    private void setKetQuaBenNgoaiDia(XocDia pXocDia){
        setKetQuaBenNgoaiDia(pXocDia,false);
    }
    /**
     * Resets the six icons, then turns each card into a face value (raw in lamCai mode, otherwise
     * through getMangCongThuc), highlights that face and queues "<value>.mp3". For example, with a
     * mapping {2,5,0,1,3,4} and card1 equal to 1, the value is 5, tom lights up and sound/5.mp3
     * plays. A face rolled twice is highlighted once but heard twice.
     */
    private void setKetQuaBenNgoaiDia(XocDia pXocDia, boolean isLamCai){
        imRSNai.setImageResource(R.drawable.nai_btn);
        imRSBau.setImageResource(R.drawable.bau_btn);
        imRSGa.setImageResource(R.drawable.ga_btn);
        imRSCa.setImageResource(R.drawable.ca_btn);
        imRSCua.setImageResource(R.drawable.cua_btn);
        imRSTom.setImageResource(R.drawable.tom_btn);
        if (pXocDia != null){
            CT ct = pXocDia.getCt();
            ArrayList<String> playlist = new ArrayList<String>();
            int cardValue1 = 0, cardValue2 = 0, cardValue3 = 0;
            if (isLamCai){
                cardValue1 = pXocDia.getCard1();
                cardValue2 = pXocDia.getCard2();
                cardValue3 = pXocDia.getCard3();
            }else{
                int[] mangCongThuc = ct.getMangCongThuc();
                cardValue1 = mangCongThuc[pXocDia.getCard1()];
                cardValue2 = mangCongThuc[pXocDia.getCard2()];
                cardValue3 = mangCongThuc[pXocDia.getCard3()];
            }

            setRSWin(cardValue1);
            setRSWin(cardValue2);
            setRSWin(cardValue3);
            playlist.add(cardValue1+".mp3");
            playlist.add(cardValue2+".mp3");
            playlist.add(cardValue3+".mp3");
            playSound4FileList(playlist);
        }
    }
    private void setKetQuaTrongDia(XocDia pXocDia){
        setKetQuaTrongDia(pXocDia,false);
    }
    /**
     * CARDS_HINH_ANH is indexed by face value, so outside lamCai mode each card index is first
     * mapped through getMangCongThuc, the same way setKetQuaBenNgoaiDia and toJSONObject do.
     */
    private void setKetQuaTrongDia(XocDia pXocDia, boolean isLamCai){
        CT ct = pXocDia.getCt();
        int[] CARDS_HINH_ANH = ct.CARDS_HINH_ANH;

        if (isLamCai){
            card_1.setImageResource(CARDS_HINH_ANH[pXocDia.getCard1()]);
            card_2.setImageResource(CARDS_HINH_ANH[pXocDia.getCard2()]);
            card_3.setImageResource(CARDS_HINH_ANH[pXocDia.getCard3()]);
        }else{
            int[] mangCongThuc = ct.getMangCongThuc();
            card_1.setImageResource(CARDS_HINH_ANH[mangCongThuc[pXocDia.getCard1()]]);
            card_2.setImageResource(CARDS_HINH_ANH[mangCongThuc[pXocDia.getCard2()]]);
            card_3.setImageResource(CARDS_HINH_ANH[mangCongThuc[pXocDia.getCard3()]]);
        }
    }
    /**
     * Face values 0..5 map in order to nai, bau, ga, ca, cua and tom. Any other value leaves every
     * icon unchanged.
     */
    private void setRSWin(int cardValue){
        switch (cardValue){
            case 0: imRSNai.setImageResource(R.drawable.nai_btn_win);break;
            case 1: imRSBau.setImageResource(R.drawable.bau_btn_win);break;
            case 2: imRSGa.setImageResource(R.drawable.ga_btn_win);break;
            case 3: imRSCa.setImageResource(R.drawable.ca_btn_win);break;
            case 4: imRSCua.setImageResource(R.drawable.cua_btn_win);break;
            case 5: imRSTom.setImageResource(R.drawable.tom_btn_win);break;
            default:
        }
    }
    /**
     * Releases the previous chain first, so overlapping reveals do not hold on to old players.
     * Each loaded file is linked with setNextMediaPlayer, so it starts when the one before it
     * completes, and only the first player is started here.
     */
    public void playSound4FileList(ArrayList<String> listSound){
        for (MediaPlayer old : mPlayerList) old.release();
        mPlayerList.clear();
        for(String file:listSound){
            // A file that fails to load is skipped, so the chain only holds the files that loaded.
            MediaPlayer mp = Utils.playAssetSound(context, "sound/"+file, false, false);
            if (mp != null) mPlayerList.add(mp);
        }

        for(int i=0;i<mPlayerList.size()-1;i++){
            mPlayerList.get(i).setNextMediaPlayer(mPlayerList.get(i+1));
        }
        mPlayerList.get(0).start();
    }
}
