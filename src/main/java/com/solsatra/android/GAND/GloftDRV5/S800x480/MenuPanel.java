/*
 * Combines two jobs: each instance plays one sprite animation, and the static part is a
 * three-channel sound player driven by per-channel command queues. Game code calls enqueueSound or
 * enqueueStop, which add commands to a seven-entry ring per channel under the class lock. A worker
 * thread started by init drains those rings through processCommands, sleeping 66 ms between
 * passes, and turns each command into prepareChannel, stopChannel or player start and stop calls.
 * loadSound fills the clip cache that prepareChannel reuses, and it needs init to have run first.
 * For animation, setSprite and setAnimation choose frames, advance moves time forward, and paint
 * draws the current frame at posX, posY.
 */
package com.solsatra.android.GAND.GloftDRV5.S800x480;

import java.io.ByteArrayInputStream;

final class MenuPanel implements Runnable {

    MenuPanel() {
        reset();
    }

    /**
     * Places the panel at x 400 and the given y; setSprite leaves no animation chosen, so
     * setAnimation must be called before anything is drawn.
     */
    MenuPanel(Sprite sprite, int y) {
        reset();
        posX = 400;
        posY = y;
        setSprite(sprite);
    }

    /**
     * Queues a stop on every channel; during shutdown the queues are also drained here on the
     * calling thread, so the stops take effect without waiting for the worker's next pass.
     */
    static void stopAllChannels() {
        for (int i = 0; i < CHANNELS; i++) {
            enqueueStop(i);
        }
        if (GameCanvas.shutdown) {
            processCommands();
        }
    }

    /**
     * Reduces a ring position to 0..6 in steps of 7, e.g. 8 becomes 1 and -1 becomes 6; callers
     * pass values at most one ring length out of range, so each loop runs at most once or twice.
     */
    private static final int wrapSlot(int v) {
        while (v >= 7) v -= 7;
        while (v < 0) v += 7;
        return v;
    }

    /**
     * Any exception from stopping or draining is swallowed, so callers never see one.
     */
    static void stopAllChannelsSafely() {
        try {
            stopAllChannels();
            if (GameCanvas.shutdown) {
                processCommands();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Leaves the panel finished with no frame, so isDone() is true and paint() draws nothing until
     * setAnimation() is called.
     */
    private void reset() {
        posX = 0;
        posY = 0;
        currentAnim = NONE;
        step = 0;
        sprite = null;
        elapsed = 0;
        repeats = 1;
        overrideFlags = -1;
        finished = true;
        pendingSound = -1;
    }

    /**
     * Does nothing before init. A player that is the cached clip of its sound is stopped but kept
     * open for reuse; only one built from raw data, or with no sound, is closed. Either way the
     * channel ends idle with no sound.
     */
    private static void stopChannel(int ch) {
        if (ready) {
            if (players[ch] != null) {
                players[ch].stop();
                int s = channelSound[ch];
                if (s < 0 || clips[s] == null) {
                    players[ch].close();
                }
                players[ch] = null;
                GameCanvas.freeMemory();
            }
            channelState[ch] = 0;
            channelSound[ch] = NONE;
        }
    }

    /**
     * Runs on the worker thread and from stopAllChannels/stopAllChannelsSafely. The processing flag makes any call made
     * while a pass is in progress return at once.
     */
    private static void processCommands() {
        synchronized (MenuPanel.class) {
            if (!ready || processing) return;
            processing = true;
        }
        // command is a shared scratch array: fetchCommand writes the entry into slots 0..4 and the
        // queue length before the pop into slot 5, so slot 5 > 0 means a valid entry was taken.
        // With two entries queued, slot 5 reads 2, then 1, then 0, which ends the loop.
        for (int ch = 0; ch < CHANNELS; ch++) {
            fetchCommand(ch, command);
            if (command[5] <= 0) continue;

            // Channel states: 0 idle, 1 loaded, 2 playing, 3 paused. A channel marked playing
            // whose player has stopped drops back to loaded, so prepareChannel may replace it.
            if (channelState[ch] == 2) {
                boolean playing = false;
                try {
                    playing = isPlaying(ch);
                } catch (Exception e) {
                }
                if (!playing) {
                    channelState[ch] = 1;
                }
            }

            while (command[5] > 0) {
                try {
                    // Entries voided by enqueue as duplicates have type 0, which matches no case
                    // and is skipped.
                    switch (command[0]) {
                        case 1:
                            prepareChannel(ch, command[1], command[2]);
                            break;

                        case 2:
                            stopChannel(ch);
                            break;

                        // Slot layout written by enqueue is type, id, slot 2, volume, slot 4. Slot
                        // 2 is passed to prepareChannel as its priority, and slot 4 becomes the loop
                        // count.
                        case 3: {
                            int sound = command[1];
                            int priority = command[2];
                            int loopCount = command[4];
                            int volume = command[3];
                            if (!GameCanvas.shutdown) {
                                prepareChannel(ch, sound, priority);
                                if (!GameCanvas.shutdown && channelState[ch] == 1 && players[ch] != null) {
                                    // A loop count of 0 is passed to aQ as -1; any other count is
                                    // passed unchanged.
                                    if (loopCount == 0) {
                                        players[ch].aQ(-1);
                                    } else {
                                        players[ch].aQ(loopCount);
                                    }
                                    players[ch].a(0L);
                                    players[ch].start();
                                    // The channel's bookkeeping is updated only after start
                                    // returns; if a call throws, the old values stay and the
                                    // exception is swallowed below.
                                    channelState[ch] = 2;
                                    channelVolume[ch] = volume;
                                    channelLoop[ch] = loopCount;
                                    channelPriority[ch] = priority;
                                    channelSound[ch] = sound;
                                }
                            }
                            break;
                        }

                        // Marks the channel loaded before stopChannel, which then releases the
                        // player and resets the channel to idle.
                        case 4:
                            if (players[ch] != null) {
                                players[ch].stop();
                                channelState[ch] = 1;
                                stopChannel(ch);
                            }
                            break;

                        // Pause acts only on a playing channel and resume only on a paused one; in
                        // any other state the command is ignored.
                        case 5:
                            if (channelState[ch] == 2 && players[ch] != null) {
                                players[ch].stop();
                                channelState[ch] = 3;
                            }
                            break;

                        case 6:
                            if (channelState[ch] == 3 && players[ch] != null) {
                                players[ch].start();
                                channelState[ch] = 2;
                            }
                            break;
                    }
                } catch (Exception e) {
                }
                fetchCommand(ch, command);
            }
        }
        // Cleared outside the lock; the flag is volatile, so the next caller sees the change.
        processing = false;
    }

    /**
     * Needs init to have run and a slot index below 29. The raw data and its type are stored, wave
     * data that is not PCM is converted, then a player is built into clips and db is called. The
     * raw bytes are dropped afterwards, so prepareChannel uses the cached clip.
     */
    static final void loadSound(String file, int index) {
        if (!ready || index < 0) {
            return;
        }

        GameCanvas.selectSource(file);
        byte[] data = GameCanvas.loadChunk(index);
        int format = GameCanvas.loadedType;
        if (!ready || data == null || data.length <= 0) {
            return;
        }

        soundData[index] = data;
        soundTypes[index] = format;

        if (GameCanvas.mimeType(soundTypes[index]).compareTo("audio/x-wav") == 0) {
            // Non-PCM wave data is IMA ADPCM; convert it to 8-bit unsigned PCM
            if (GameCanvas.readShort(MenuPanel.soundData[index], 20) != 1) {
                byte[] adpcmData = MenuPanel.soundData[index];
                // Walks the chunks: the format chunk's size sits at 16 and its body starts at 20,
                // so 24 + size points at the next chunk's size field. Skipping that size field,
                // its body and the following 8-byte chunk header leaves offset at the audio bytes,
                // with their length 4 bytes before. E.g. a 20-byte format chunk gives 44, and a
                // 4-byte next chunk moves offset to 44 + 4 + 12 = 60.
                int offset = 8 + GameCanvas.readInt(adpcmData, 16) + 16;
                offset += GameCanvas.readInt(adpcmData, offset) + 12;
                // Audio is read as 256-byte blocks, and each becomes 505 output samples: one from
                // the block header and 504 from its 252 bytes of nibbles. E.g. 1024 bytes give 4
                // blocks and 2020 samples.
                int count = GameCanvas.readInt(adpcmData, offset - 4) >> 8;
                byte[] wav = new byte[44 + count * 505];
                // Builds a 44-byte PCM wave header for one channel at 8000 samples per second and
                // 8 bits per sample, so the byte rate is 8000 and the block align is 1.
                GameCanvas.writeInt(wav, 0, 1179011410); // "RIFF"
                GameCanvas.writeInt(wav, 4, wav.length - 8);
                GameCanvas.writeInt(wav, 8, 1163280727); // "WAVE"
                GameCanvas.writeInt(wav, 12, 544501094); // "fmt "
                GameCanvas.writeInt(wav, 16, 16);
                GameCanvas.writeShort(wav, 20, 1);
                GameCanvas.writeShort(wav, 22, 1);
                GameCanvas.writeInt(wav, 24, 8000);
                GameCanvas.writeInt(wav, 28, 8000);
                GameCanvas.writeShort(wav, 32, 1);
                GameCanvas.writeShort(wav, 34, 8);
                GameCanvas.writeInt(wav, 36, 1635017060); // "data"
                GameCanvas.writeInt(wav, 40, count * 505);

                int out = 44;
                for (int block = 0; block < count; block++) {
                    int step;
                    // Each block header holds the starting 16-bit sample and, at byte 2, the step
                    // index; the header sample is output directly and the 4 header bytes are
                    // skipped.
                    int sample = GameCanvas.readShort(adpcmData, offset);
                    step = adpcmData[offset + 2];
                    // Signed 16-bit becomes unsigned 8-bit by keeping the high byte and flipping
                    // its top bit, so 0 becomes 128, 32767 becomes 255 and -32768 becomes 0.
                    wav[out++] = (byte) ((sample >> 8) ^ 0x80);
                    offset += 4;
                    int nibble = 0;
                    byte b = 0;
                    int cnt = 504;
                    while (cnt > 0) {
                        int delta;
                        // The low nibble of each byte is used first, then the high one; a new byte
                        // is read only on even nibbles.
                        if (nibble == 0) {
                            b = adpcmData[offset++];
                            delta = b & 0xF;
                        } else {
                            delta = (b >> 4) & 0xF;
                        }
                        nibble = (nibble + 1) & 1;
                        // Bit 3 is the sign and bits 0..2 the magnitude. The difference is step/8,
                        // plus step, step/2 and step/4 for each set bit, e.g. step 16 with
                        // magnitude 5 gives 2 + 16 + 4 = 22.
                        int signBit = delta & 8;
                        delta &= 7;
                        int v = STEP_TABLE[step];
                        int diff = 0;
                        if ((delta & 4) != 0) diff += v;
                        if ((delta & 2) != 0) diff += v >> 1;
                        if ((delta & 1) != 0) diff += v >> 2;
                        diff += v >> 3;
                        if (signBit != 0) {
                            sample -= diff;
                        } else {
                            sample += diff;
                        }
                        // Clamped to the 16-bit range before output.
                        if (sample > 32767) {
                            sample = 32767;
                        } else if (sample < -32768) {
                            sample = -32768;
                        }
                        // Since delta is masked to 3 bits, only the first eight INDEX_TABLE
                        // entries are reached; the index is then kept within 0..88.
                        step += INDEX_TABLE[delta];
                        if (step < 0) step = 0;
                        if (step > 88) step = 88;
                        wav[out++] = (byte) ((sample >> 8) ^ 0x80);
                        cnt--;
                    }
                }
                MenuPanel.soundData[index] = wav;
            }
        }

        GameCanvas.mimeType(soundTypes[index]);
        MenuPanel.clips[index] = a.a.c.a_2.g(
                new ByteArrayInputStream(MenuPanel.soundData[index]));

        MenuPanel.clips[index].db();
        MenuPanel.soundData[index] = null;
    }

    /**
     * Shares the class lock with enqueue, so a pop never interleaves with a push. out[5] gets the
     * count before popping, and slots 0..4 are left unchanged when the ring is empty.
     */
    private static synchronized void fetchCommand(int ch, int[] out) {
        out[5] = queueCount[ch];
        if (queueCount[ch] > 0) {
            int idx = queueIndex(ch, queueHead[ch]);
            System.arraycopy(queue, idx, out, 0, 5);
            queueHead[ch] = wrapSlot(queueHead[ch] + 1);
            queueCount[ch]--;
        }
    }

    /**
     * Allocates three channels, 29 sound slots and a 105-int queue (3 channels × 7 entries × 5
     * ints), marks the system ready and starts the worker. The queueing, loading and playing
     * methods check ready and return early before this runs.
     */
    static void init() {
        players = new a.a.c.c[CHANNELS];
        clips = new a.a.c.c[29];
        channelSound = new int[CHANNELS];
        channelPriority = new int[CHANNELS];
        channelState = new int[CHANNELS];
        channelVolume = new int[CHANNELS];
        channelLoop = new int[CHANNELS];
        queue = new int[105];
        queueHead = new int[CHANNELS];
        queueCount = new int[CHANNELS];
        command = new int[6];
        for (int i = 0; i < CHANNELS; i++) {
            channelSound[i] = NONE;
            queueHead[i] = 0;
            queueCount[i] = 0;
        }
        slotCount = 29;
        soundData = new byte[slotCount][];
        soundTypes = new int[slotCount];
        ready = true;
        instance = new MenuPanel();
        thread = new Thread(instance);
        thread.start();
    }

    static void checkChannels() {
        if (!ready) return;
        for (int i = 0; i < CHANNELS; i++) {
            try {
                if (channelVolume[i] > 0 && ready && players[i] != null) {
                }
            } catch (Exception e) {
                break;
            }
        }
    }

    /**
     * The current frame's time in ms is the sprite's duration units times 40, e.g. 3 units give
     * 120 ms; it is 0 when no animation is chosen.
     */
    private int duration() {
        return currentAnim >= 0 ? sprite.frameDuration(currentAnim, step) * msPerDurationUnit : 0;
    }

    private static synchronized void enqueue(int ch, int type, int id, int priority, int vol, int playCount) {
        if (!ready) return;
        // A full ring (7 entries) lets its oldest entry give way to the new one.
        if (queueCount[ch] >= 7) {
            queueHead[ch] = wrapSlot(queueHead[ch] + 1);
            queueCount[ch]--;
        }

        // After any eviction, at most six entries remain, so one free slot is always left.
        int size = queueCount[ch];

        int endIdx = wrapSlot(queueHead[ch] + size);

        // Remove duplicates of same type
        for (int i = 0; i < size; i++) {
            int idx = wrapSlot(endIdx - i - 1);
            int pos = queueIndex(ch, idx);
            if (queue[pos] == type) {
                if (type == 3 || type == 1) {
                    if (queue[pos + 2] >= priority) {
                        queue[pos] = 0;
                        continue;
                    } else {
                        continue;
                    }
                }
                queue[pos] = 0;
            }
        }

        // The new entry goes at head + count, the slot just past the newest.
        int base = queueIndex(ch, endIdx);
        queue[base] = type;
        queue[base + 1] = id;
        queue[base + 2] = priority;
        queue[base + 3] = vol;
        queue[base + 4] = playCount;
        queueCount[ch]++;
    }

    /**
     * Negative ids are ignored; the sound plays at volume 100 on the given channel, with the
     * priority and loop count as passed.
     */
    static void enqueueSound(int channel, int id, int playCount, int priority) {
        if (id < 0) return;
        enqueue(channel, 3, id, priority, 100, playCount);
    }

    // Each channel owns 7 queue entries of 5 ints
    private static final int queueIndex(int channel, int pos) {
        return 7 * 5 * channel + 5 * pos;
    }

    /**
     * A playing channel is replaced only when its stored priority is at least the new one. The
     * same sound on a non-idle channel is not restarted.
     */
    private static void prepareChannel(int ch, int sound, int priority) {
        int state = -1;
        if (channelState[ch] != 2 || channelPriority[ch] >= priority) {
            if (channelSound[ch] == sound && channelState[ch] != 0) {
                return;
            }

            int oldSound = channelSound[ch];
            stopChannel(ch);
            // The cached clip is tried first; when there is none, the raw data, if still held, is
            // wrapped in a new player.
            players[ch] = clips[sound];

            if (players[ch] == null && soundData[sound] == null) {
                return;
            }

            if (players[ch] == null) {
                GameCanvas.mimeType(soundTypes[sound]);
                players[ch] = a.a.c.a_2.g(
                        new ByteArrayInputStream(soundData[sound]));
            }

            if (players[ch] != null) {
                channelState[ch] = 1;
                channelSound[ch] = sound;
                // If the channel's previous sound has a cached clip in the started state (400),
                // that clip is also stopped.
                if (oldSound >= 0 && oldSound < slotCount) {
                    if (ready && oldSound >= 0 && oldSound < slotCount) {
                        if (clips != null && clips[oldSound] != null) {
                            state = clips[oldSound].getState();
                        }
                        if (state == 400) {
                            clips[oldSound].stop();
                        }
                    }
                }
            }
        }
    }

    /**
     * Drops the slot's raw data, closes and clears its cached clip, and marks every channel
     * holding that sound idle with no player, without a stop call.
     */
    static void releaseSound(int soundId) {
        if (!ready || soundId < 0) return;

        soundData[soundId] = null;

        if (clips != null && clips[soundId] != null) {
            clips[soundId].close();
        }
        clips[soundId] = null;

        for (int ch = 0; ch < CHANNELS; ch++) {
            if (soundId == getChannelSound(ch)) {
                channelState[ch] = 0;
                players[ch] = null;
            }
        }

        GameCanvas.freeMemory();
    }

    /**
     * A stop entry carries no id, priority, volume or count; since it is not a play or load type,
     * it voids any earlier stop queued on the channel.
     */
    static final void enqueueStop(int ch) {
        enqueue(ch, 4, -1, -1, -1, -1);
    }

    protected static boolean isPlaying(int channel) {
        if (!ready) return false;
        if (channel >= CHANNELS) return false;
        if (players[channel] == null) return false;
        // 400 is the started state
        return players[channel].getState() == 400;
    }

    /**
     * Returns NONE (-1) before init.
     */
    static int getChannelSound(int ch) {
        if (ready && channelSound != null) {
            return channelSound[ch];
        }
        return NONE;
    }

    static void startThread() {
        if (thread != null && !thread.isAlive()) {
            thread.start();
        }
    }

    /**
     * No animation counts as done, and an endlessly repeating one never is.
     */
    final boolean isDone() {
        if (currentAnim < 0) return true;
        if (repeats < 0) return false;
        return finished;
    }

    final void setPos(int x, int y) {
        posX = x;
        posY = y;
    }

    /**
     * A non-null sprite goes through setAnimation with NONE, which clears finished but chooses no
     * animation, so isDone stays true; a null sprite only clears the animation.
     */
    final void setSprite(Sprite sprite) {
        this.sprite = sprite;
        if (sprite != null) {
            setAnimation(NONE, -1);
        } else {
            currentAnim = NONE;
        }
    }

    final int getCurrentAnim() {
        return currentAnim;
    }

    /**
     * Returns -1 without a sprite or animation; otherwise the sprite maps the animation and step
     * to a frame id.
     */
    final int getFrameId() {
        if (sprite == null || currentAnim == NONE) {
            return -1;
        }
        return sprite.frameId(currentAnim, step);
    }

    final Sprite getSprite() {
        return sprite;
    }

    /**
     * The elapsedMs are added after stepping, so they are counted on the next call. Negative repeats
     * loop forever. At 0, the last frame ends the animation.
     */
    final void advance(int elapsedMs) {
        // Finished or absent animations and zero-length frames do not advance. E.g. with 80 ms
        // frames, advance(50) twice leaves elapsed at 100, and a third advance(50) steps one
        // frame, keeps the 20 ms remainder and ends at 70.
        if (finished || currentAnim < 0) return;
        int dur = duration();
        if (dur == 0) return;

        while (elapsed >= dur) {
            elapsed -= dur;
            if (step < sprite.frameCount(currentAnim) - 1) {
                step += 1;
            } else {
                // repeats counts the replays left: setAnimation(i, 1) leaves 0, so the animation
                // plays once and stops on its last frame, while setAnimation(i, 0) leaves -1 and
                // loops.
                if (repeats == 0) {
                    finished = true;
                    break;
                }
                if (repeats > 0) {
                    --repeats;
                }
                step = 0;
            }
            dur = duration();
            if (dur == 0) break;
        }
        elapsed += elapsedMs;
    }

    final public void run() {
        while (thread != null) {
            processCommands();
            try {
                Thread.sleep(66L);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Asking for the animation already running is ignored unless it has finished, so calling this
     * every frame does not restart it. Otherwise step and elapsed restart at 0, and the repeat
     * count is stored as repeat - 1.
     */
    final void setAnimation(int index, int repeat) {
        if (!finished && index == currentAnim) {
            return;
        }

        currentAnim = index;
        if (currentAnim >= 0) {
            int count = -1;
            if (currentAnim >= 0) {
                count = sprite.frameCount(currentAnim);
            }
            int s = 0;
            while (s > count) {
                s -= count;
            }
            step = s;
            elapsed = 0;
        }

        repeats = repeat - 1;
        finished = false;
    }

    /**
     * Nothing is drawn when finished or with no animation. A pendingSound other than -1 and 100
     * triggers setFlagBit and resetChannels first. An overrideFlags other than -1 is applied to
     * the sprite only for this draw, and the sprite's own flags are restored afterwards.
     */
    final void paint() {
        if (currentAnim < 0 || finished) return;

        if (pendingSound != -1 && pendingSound != 100) {
            GameCanvas.setFlagBit();
            GameCanvas.resetChannels(pendingSound);
        }

        if (overrideFlags != -1) {
            int savedFlags = sprite.getFlags();
            sprite.setFlags(overrideFlags);
            sprite.paint(GameCanvas.graphics, currentAnim, step, posX, posY, 0);
            sprite.setFlags(savedFlags);
        } else {
            sprite.paint(GameCanvas.graphics, currentAnim, step, posX, posY, 0);
        }

        GameCanvas.clearFlagBits();
    }

    /**
     * Number of sound channels; the queue and all per-channel arrays are sized by it.
     */
    private static final int CHANNELS = 3;
    private int posX;
    private int posY;
    private int currentAnim;
    private int step;
    private Sprite sprite;
    /**
     * Milliseconds counted toward the current frame's duration.
     */
    private int elapsed;
    /**
     * Replays left after the current pass; a negative value loops forever.
     */
    private int repeats;
    private boolean finished;
    private int pendingSound;
    private int overrideFlags;
    private static int slotCount;
    private static byte[][] soundData;
    private static int[] soundTypes;
    private static boolean ready;
    /**
     * Cached players built by loadSound, indexed by sound id; players holds what each channel is
     * using, which may be one of these.
     */
    private static a.a.c.c[] clips;
    private static a.a.c.c[] players;
    private static int[] channelSound;
    private static int[] channelPriority;
    /**
     * 0 idle, 1 loaded, 2 playing, 3 paused.
     */
    private static int[] channelState;
    private static int[] channelVolume;
    private static int[] channelLoop;
    /**
     * Seven five-int entries per channel: type, id, priority, volume and loop count.
     */
    private static int[] queue;
    private static int[] queueHead;
    private static int[] queueCount;
    private static int[] command;
    private static volatile boolean processing;
    private static MenuPanel instance;
    private static Thread thread;
    /**
     * Scale from sprite duration units to milliseconds.
     */
    private static int msPerDurationUnit = 40;
    private static int NONE = -1;
    /**
     * Step-index change by nibble magnitude; only the first eight entries are used.
     */
    private static short[] INDEX_TABLE = new short[]{
            -1, -1, -1, -1, 2, 4, 6, 8,
            -1, -1, -1, -1, 2, 4, 6, 8
    };
    /**
     * Step sizes indexed 0..88 by the decoder's step index.
     */
    private static short[] STEP_TABLE = new short[]{
            7, 8, 9, 10, 11, 12, 13, 14, 16, 17, 19, 21, 23, 25, 28, 31,
            34, 37, 41, 45, 50, 55, 60, 66, 73, 80, 88, 97, 107, 118,
            130, 143, 157, 173, 190, 209, 230, 253, 279, 307, 337, 371,
            408, 449, 494, 544, 598, 658, 724, 796, 876, 963, 1060,
            1166, 1282, 1411, 1552, 1707, 1878, 2066, 2272, 2499, 2749,
            3024, 3327, 3660, 4026, 4428, 4871, 5358, 5894, 6484, 7132,
            7845, 8630, 9493, 10442, 11487, 12635, 13899, 15289, 16818,
            18500, 20350, 22385, 24623, 27086, 29794, 32767
    };
}
