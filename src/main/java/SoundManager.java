import com.nokia.mid.ui.DeviceControl;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * Plays one sound at a time. priorities gives each sound index a priority, and a pending request
 * only replaces a playing sound of lower priority.
 */
public class SoundManager implements PlayerListener {
    
    // priority of each sound resource
    private byte []priorities = {4, 4, 2, 2, 2, 2, 3};    
    
    // player manager fields
    private int playerCount = 7;
    private Player []players;
    
    //only one sound can be played at a time;
    //a request with higher priority replaces the current sound
    
    private int playingPriority = 0;    
    private int pendingPriority = 0;
    
    private int currentIndex = -1;
    private int requestedIndex = -1;
    
    private long nextVibrateTime = 0;   
    
    public SoundManager() {
        players = new Player[playerCount]; 
        
        // turn on lights first
        turnOnLights();
        
        // load all sounds and songs        
        loadPlayers();
    }
    
    /**
     * When the current player stops or ends, it is freed and both priorities reset to 0, so any next
     * request may play. The late event of a replaced player is ignored.
     */
    public void playerUpdate(Player player, String event, Object eventData) {
        if(event == PlayerListener.STOPPED || event == PlayerListener.END_OF_MEDIA ) {
            // Priority 0 means nothing counted as playing, so there is nothing to release.
            if(playingPriority == 0 || player != players[currentIndex]) return;
            
            try {
                player.deallocate();
            } catch (Exception e) { }
            
            playingPriority = 0;
            pendingPriority = 0;
        }
    }
    
    public void stopPlayback() {
        if(playingPriority == 0 || currentIndex == -1) return;
        
        try {
            players[currentIndex].deallocate();
        } catch (Exception e) { }
            
        playingPriority = 0;
        pendingPriority = 0;
    }

    /**
     * Keeps only the highest-priority request since the last playRequested. An equal priority does
     * not replace an earlier request.
     */
    public void request(int index) {
        if (priorities[index] > pendingPriority) {
            requestedIndex = index;
            pendingPriority = priorities[requestedIndex];
        }
    }
    
    /**
     * Starts the pending request if sound flag 0 is on and it outranks the playing sound. The
     * request is cleared afterwards whether it played or not.
     */
    public void playRequested() {
        if (BombCanvas.soundFlags[0]  == true  && requestedIndex != -1) {
            
                try {
                    if (pendingPriority > playingPriority) {
                        // The current player is freed before the new one is prefetched.
                        if (playingPriority != 0) players[currentIndex].deallocate();
                        
                        players[requestedIndex].prefetch();                    
                        players[requestedIndex].start();

                        currentIndex = requestedIndex;                    
                        playingPriority = pendingPriority;
                    }
                } catch (Exception e) {
                    // After a failure both priorities are zero, so the next request is not
                    // blocked.
                    playingPriority = 0;
                    pendingPriority = 0;
                }
        }
        requestedIndex = -1;
        pendingPriority = 0;
    }    
    
    public void loadPlayers() {
        try {
            for (int i = 0; i < playerCount; i++) {
                // Loads /0.mid to /6.mid; the file number is the index used by request and
                // priorities.
                players[i] = Manager.createPlayer(
                        getClass().getResourceAsStream("/" + i + ".mid")    
                        , "audio/midi"
                );

                // Realized once here, so playRequested only needs prefetch and start.
                players[i].realize();
                players[i].addPlayerListener(this);
            }
        } catch (Exception e) { }
    }
    
    public void vibrate(int frequency, long milliSeconds) {
        if(BombCanvas.soundFlags[1] == false) return;
        
        // Starts a vibration only after the previous one's duration has passed; otherwise the call
        // is ignored.
        if(System.currentTimeMillis() > nextVibrateTime) {
            try {
                DeviceControl.startVibra(frequency, milliSeconds);
            } catch (Exception e) { }
            
            nextVibrateTime = System.currentTimeMillis() + milliSeconds;
        }
        
    }
    
         // lights control
    public void turnOnLights() {
        DeviceControl.setLights (0, 100);
    }
}
