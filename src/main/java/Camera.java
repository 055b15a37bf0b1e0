/*
 * Runs the game's opening sequence: a sound on/off prompt, three splash images that each fade in
 * and out, then an intro animation with timed stages. `runLoop` runs on its own thread and
 * busy-waits on flags that other methods clear: `handleKey` clears `soundMenuOpen`, and `paint`
 * clears `flashing` once a fade has finished. Only `paint` advances `tickCount`, and only while
 * `gameRunning` is set, so the intro's timing thresholds count painted frames, not loop
 * iterations. The static positions and phase times are shared with other classes, and
 * `releaseResources` ends the loop.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Camera {
   private boolean drawing = false;
   /**
    * Starts at -1 and flips sign after every completed flash. Flashes therefore alternate between
    * fading the overlay out (alpha 255 down to 0) and fading it back in (0 up to 255).
    */
   private int flashDirection = -1;
   /**
    * `runLoop` compares this with `>=` against each trigger time, so a trigger still fires when
    * painting advanced the tick past it between two loop iterations.
    */
   private static int tickCount = 0;
   public static Image htfLogo;
   public static Image logo;
   private Image splash1;
   private Image splash2;
   private Image splash3;
   private Image currentSplash;
   private volatile boolean soundMenuOpen = true;
   private boolean splashPlaying = false;
   public boolean gameRunning = false;
   public boolean showingMenu = false;
   public boolean running = true;
   private volatile boolean flashing = false;
   private int flashStep = 0;
   public int loadProgress = 0;
   private int loadTotal = 0;
   public static int[] polyX;
   public static int[] polyY;
   private boolean spawnPending = false;
   /**
    * `Integer.MAX_VALUE` keeps this trigger and the phase times below unreachable until
    * `setPhaseTimes` gives them real values.
    */
   private static int spawnTime = Integer.MAX_VALUE;
   private boolean hintShown = false;
   private int hintTime = 20;
   private int hintEndTime = 60;
   private boolean shrinking = false;
   private int shrinkTime = 60;
   /**
    * Decays by a sixty-fourth each loop iteration once shrinking starts. For example, 512 becomes
    * 504 (512/64 = 8), and any value below 100 snaps to 0.
    */
   private int speed = 512;
   private boolean accelerating = false;
   private int accelerateTime = 220;
   public static int targetY = FlippysFlyingFrenzy.screenHeight - 1;
   public static int floorY = FlippysFlyingFrenzy.screenHeight - 1;
   public static int bodyY = FlippysFlyingFrenzy.screenHeight - 1;
   /**
    * Fixed point with 8 fractional bits, because it is applied as `accelRate >> 8`. Tracing it:
    * 2048 grows to 2560 and moves `targetY` up by 10, then 3200 moves it by 12.
    */
   public static int accelRate = 2048;
   public static int openTime = Integer.MAX_VALUE;
   private static int phase2Time = Integer.MAX_VALUE;
   private static int phase3Time = Integer.MAX_VALUE;
   private static int phase4Time = Integer.MAX_VALUE;
   /**
    * Frame numbers at which each of three level objects starts. Ten frames after each start,
    * particles are spawned and the next start is pushed 80 to 129 frames later.
    */
   private int nextSpawnA = 28;
   private int nextSpawnB = 12;
   private int nextSpawnC = 47;
   public static int[] waveOffsets = {-3, -1, 0, 1, 3, 1, 0, -1};
   public static int wobbleX = 0;
   public static int wobbleY = 0;
   /**
    * Indexed by ticks since `wobbleStart` and clamped to the last entry, so the wobble settles at
    * 0 and holds there.
    */
   public int[] wobbleXSteps = {2, 2, 3, 3, 1, 1, 0, 0};
   public int[] wobbleYSteps = {3, 3, 1, 1, 1, 1, 0, 0};
   public int wobbleStart = -1;
   /**
    * Indexed by ticks since `phase2Time`, clamped so the shake holds on the final value of 2.
    */
   public int[] shakeOffsets = {-2, -2, -5, -5, 2, 2};

   /**
    * Schedules every stage relative to the current tick. Stage 1 opens at +10, phase 2 at +46 and
    * phase 3 at +48, while phase 4 and the spawn both fall at +50.
    */
   public static void setPhaseTimes() {
      openTime = tickCount + 10;
      phase2Time = tickCount + 36 + 10;
      phase3Time = tickCount + 38 + 10;
      phase4Time = tickCount + 40 + 10;
      spawnTime = tickCount + 40 + 10;
   }

   public Camera() {
      // If any image fails to load, the exception is swallowed and later fields stay null.
      try {
         htfLogo = Image.createImage("/res/htflogo.png");
         logo = Image.createImage("/res/logo.png");
         this.splash1 = Image.createImage("/res/splash1.png");
         this.splash2 = Image.createImage("/res/splash2.png");
         this.splash3 = Image.createImage("/res/splash3.png");
         this.currentSplash = this.splash1;
      } catch (Exception e) {
      }

      // Used as the progress bar's total, and `handleKey` compares it with `loadProgress` to decide
      // when fire is accepted.
      this.loadTotal = SpriteLoader.spriteFiles[0].length;
   }

   public final void runLoop() {
      // Polls every 50 ms until `handleKey` records a sound choice.
      while(this.soundMenuOpen) {
         try {
            Thread.sleep(50L);
            FlippysFlyingFrenzy.canvas.refresh();
         } catch (Exception e) {
         }
      }

      // The splash plays only while `tickCount` is still 0. `tickCount` is set to 1 during the
      // third splash, so a later run skips it.
      if (!this.splashPlaying && tickCount == 0) {
         this.splashPlaying = true;
      }

      if (this.splashPlaying) {
         FlippysFlyingFrenzy.canvas.refresh();

         try {
            // Each flash sets the flag and then waits, repainting every 40 ms, until `paint`
            // clears it after 14 frames. A 500 ms hold separates the fade-out from the fade-in.
            this.flashing = true;

            while(this.flashing) {
               Thread.sleep(40L);
               FlippysFlyingFrenzy.canvas.refresh();
            }

            Thread.sleep(500L);
            this.flashing = true;

            while(this.flashing) {
               Thread.sleep(40L);
               FlippysFlyingFrenzy.canvas.refresh();
            }
         } catch (Exception e) {
         }

         this.currentSplash = this.splash2;
         FlippysFlyingFrenzy.canvas.refresh();

         try {
            this.flashing = true;

            while(this.flashing) {
               Thread.sleep(40L);
               FlippysFlyingFrenzy.canvas.refresh();
            }

            Thread.sleep(500L);
            this.flashing = true;

            while(this.flashing) {
               Thread.sleep(40L);
               FlippysFlyingFrenzy.canvas.refresh();
            }
         } catch (Exception e) {
         }

         this.currentSplash = this.splash3;
         FlippysFlyingFrenzy.canvas.refresh();

         try {
            this.flashing = true;

            while(this.flashing) {
               Thread.sleep(40L);
               FlippysFlyingFrenzy.canvas.refresh();
            }

            Thread.sleep(500L);
            // Moves the tick off 0 so the splash condition above is false from now on.
            tickCount = 1;
            this.flashing = true;

            while(this.flashing) {
               Thread.sleep(40L);
               FlippysFlyingFrenzy.canvas.refresh();
            }
         } catch (Exception e) {
         }

         // The three splash fields are dropped, but `currentSplash` still refers to the last image
         // until `releaseResources` clears it.
         this.splashPlaying = false;
         this.splash1 = null;
         this.splash2 = null;
         this.splash3 = null;
         System.gc();
      }

      if (this.gameRunning) {
         FlippysFlyingFrenzy.flippyBodySprite = SpriteLoader.getSprite("flippyBody.kspr");
         FlippysFlyingFrenzy.flippyFaceSprite = SpriteLoader.getSprite("flippyFace.kspr");
         FlippysFlyingFrenzy.flippyHandSprite = SpriteLoader.getSprite("flippyHand.kspr");
         FlippysFlyingFrenzy.flippyHeadSprite = SpriteLoader.getSprite("flippyHead.kspr");
         // Resting position: the screen height minus the head height plus the body height less
         // 7.
         bodyY = FlippysFlyingFrenzy.screenHeight - (FlippysFlyingFrenzy.flippyHeadSprite.height + (FlippysFlyingFrenzy.flippyBodySprite.height - 7));

         while(this.running) {
            // When the transition reaches 100, the level is released from inside this loop.
            if (GameScreen.zoom == 100) {
               FlippysFlyingFrenzy.releaseIntro();
            }

            if (this.spawnPending) {
               GameScreen.updateBallAnimation();
            }

            if (this.shrinking) {
               // With integer division the decay rounds down, and below 100 the speed is forced to
               // 0 instead of creeping toward it.
               this.speed -= this.speed / 64;
               if (this.speed < 100) {
                  this.speed = 0;
               }
            }

            if (this.accelerating) {
               // While the gap below `targetY` is smaller than the stacked height, the rise grows
               // by a quarter each iteration.
               if (FlippysFlyingFrenzy.screenHeight - targetY < FlippysFlyingFrenzy.flippyHeadSprite.height + (FlippysFlyingFrenzy.flippyBodySprite.height - 7)) {
                  accelRate += accelRate / 4;
                  targetY -= accelRate >> 8;
               }

               // Once the height is reached, `targetY` is snapped to the exact resting value. The
               // check on `wobbleStart` records the wobble's first tick only once.
               if (FlippysFlyingFrenzy.screenHeight - targetY >= FlippysFlyingFrenzy.flippyHeadSprite.height + (FlippysFlyingFrenzy.flippyBodySprite.height - 7) && this.wobbleStart == -1) {
                  targetY = FlippysFlyingFrenzy.screenHeight - (FlippysFlyingFrenzy.flippyHeadSprite.height + (FlippysFlyingFrenzy.flippyBodySprite.height - 7));
                  this.wobbleStart = tickCount;
               }
            }

            GameScreen.world.update(this.speed);
            GameScreen.world.tick();
            if (GameScreen.frameCount == this.nextSpawnA) {
               GameLevel.objects[1].score = GameScreen.frameCount;
            }

            if (GameScreen.frameCount == this.nextSpawnB) {
               GameLevel.objects[0].score = GameScreen.frameCount;
            }

            if (GameScreen.frameCount == this.nextSpawnC) {
               GameLevel.objects[2].score = GameScreen.frameCount;
            }

            // These checks must stay in step with the start checks: particles come 10 frames after
            // each start, and the start frame is only then rescheduled.
            if (GameScreen.frameCount >= this.nextSpawnA + 10) {
               GameLevel.spawnParticles(60, GameLevel.objects[1].x + 1, GameLevel.objects[1].y - 5, true);
               this.nextSpawnA += 80 + Math.abs(FlippysFlyingFrenzy.random.nextInt() % 50);
            }

            if (GameScreen.frameCount >= this.nextSpawnB + 10) {
               GameLevel.spawnParticles(10, GameLevel.objects[0].x + 1, GameLevel.objects[0].y - 7, true);
               this.nextSpawnB += 80 + Math.abs(FlippysFlyingFrenzy.random.nextInt() % 50);
            }

            if (GameScreen.frameCount >= this.nextSpawnC + 10) {
               GameLevel.spawnParticles(110, GameLevel.objects[2].x - 1, GameLevel.objects[2].y - 8, true);
               this.nextSpawnC += 80 + Math.abs(FlippysFlyingFrenzy.random.nextInt() % 50);
            }

            // Requests a repaint. The repaint is what advances `tickCount` and the frame counter.
            FlippysFlyingFrenzy.canvas.refresh();

            try {
               Thread.sleep(20L);
            } catch (Exception e) {
            }

            // Stage triggers only ever set a flag that is never cleared here, so firing again on
            // later ticks changes nothing.
            if (tickCount >= spawnTime) {
               this.spawnPending = true;
            }

            if (tickCount >= this.hintTime) {
               this.hintShown = true;
            }

            if (tickCount >= this.shrinkTime) {
               this.shrinking = true;
            }

            if (tickCount >= this.accelerateTime) {
               this.accelerating = true;
            }

            // The background stops 40 ticks after the rise begins.
            if (tickCount >= this.accelerateTime + 40) {
               GameScreen.world.levelDone = true;
            }
         }
      }

   }

   public final void paint(Graphics g) {
      // Raised for the whole paint and lowered both after an exception and at the end.
      this.drawing = true;

      try {
         DirectGraphics dg = DirectUtils.getDirectGraphics(g);
         int alpha;
         if (this.soundMenuOpen) {
            g.setColor(255, 255, 255);
            g.fillRect(0, 0, FlippysFlyingFrenzy.screenWidth, FlippysFlyingFrenzy.screenHeight);
            g.setFont(FlippysFlyingFrenzy.boldFont);
            g.setColor(220, 220, 220);
            // Draws a light shadow one pixel down and right, then the same centred text in the
            // main colour on top.
            g.drawString(new StringBuffer().append(Strings.localize("Sound")).append("?").toString(), 1 + FlippysFlyingFrenzy.screenWidth / 2 - FlippysFlyingFrenzy.boldFont.stringWidth(new StringBuffer().append(Strings.localize("Sound")).append("?").toString()) / 2, 1 + FlippysFlyingFrenzy.screenHeight / 2 - FlippysFlyingFrenzy.boldFont.getHeight() / 2, 0);
            g.setColor(2177593);
            g.drawString(new StringBuffer().append(Strings.localize("Sound")).append("?").toString(), FlippysFlyingFrenzy.screenWidth / 2 - FlippysFlyingFrenzy.boldFont.stringWidth(new StringBuffer().append(Strings.localize("Sound")).append("?").toString()) / 2, FlippysFlyingFrenzy.screenHeight / 2 - FlippysFlyingFrenzy.boldFont.getHeight() / 2, 0);
            GameScreen.drawFooterText(g, Strings.localize("On"), GameScreen.alignLeft);
            GameScreen.drawFooterText(g, Strings.localize("Off"), GameScreen.alignRight);
         }

         if (this.splashPlaying) {
            g.setColor(255, 255, 255);
            g.fillRect(0, 0, FlippysFlyingFrenzy.screenWidth, FlippysFlyingFrenzy.screenHeight);
            g.drawImage(this.currentSplash, (FlippysFlyingFrenzy.screenWidth - this.currentSplash.getWidth()) / 2, (FlippysFlyingFrenzy.screenHeight - this.currentSplash.getHeight()) / 2, 20);
            // Outside a flash the overlay is painted at full alpha.
            alpha = 255;
            if (this.flashing) {
               // fade the white overlay in or out depending on the current direction
               if (this.flashDirection == 1) {
                  // Worked values: step 0 gives 0, step 9 gives 234, and step 10 gives 260, which
                  // is clamped to 255. The mirrored branch reaches 0 at step 10 (255 - 260 = -5,
                  // clamped to 0).
                  alpha = this.flashStep * 26;
                  if (alpha > 255) {
                     alpha = 255;
                  }
               } else {
                  alpha = 255 - this.flashStep * 26;
                  if (alpha < 0) {
                     alpha = 0;
                  }
               }

               // The alpha is shifted into the top byte of the ARGB colour that `DirectGraphics`
               // fills with.
               dg.fillPolygon(polyX, 0, polyY, 0, 4, 16777215 + (alpha << 24));
               ++this.flashStep;
               // Steps 0 to 13 make 14 painted frames per flash. After that, the flag is cleared
               // for the waiting loop and the direction reverses.
               if (this.flashStep > 13) {
                  this.flashStep = 0;
                  this.flashing = false;
                  this.flashDirection *= -1;
               }
            }

            dg.fillPolygon(polyX, 0, polyY, 0, 4, 16777215 + (alpha << 24));
            // Splash frames end here, so the menu and the intro are not drawn underneath.
            return;
         }

         if (this.showingMenu) {
            g.setColor(255, 255, 255);
            g.fillRect(0, 0, FlippysFlyingFrenzy.screenWidth, FlippysFlyingFrenzy.screenHeight);
            g.drawImage(htfLogo, FlippysFlyingFrenzy.screenWidth / 2 - htfLogo.getWidth() / 2, 30, 0);
            // A centred bar 70 pixels narrower than the screen shows `loadProgress` out of
            // `loadTotal`.
            GameScreen.drawProgressBar(g, FlippysFlyingFrenzy.screenWidth / 2 - (FlippysFlyingFrenzy.screenWidth - 70) / 2, FlippysFlyingFrenzy.screenHeight - 30, FlippysFlyingFrenzy.screenWidth - 70, 8, this.loadProgress, this.loadTotal, 14540253, 2177593);
         }

         if (this.gameRunning) {
            // Game time advances only here, once per painted frame. Everything timed in `runLoop`
            // therefore depends on how often painting happens.
            ++GameScreen.frameCount;
            ++tickCount;
            GameScreen.world.paint(g);
            GameScreen.world.paintHud(g);
            if (this.hintShown && tickCount < this.hintEndTime) {
               g.drawImage(logo, FlippysFlyingFrenzy.screenWidth / 2 - logo.getWidth() / 2, FlippysFlyingFrenzy.screenHeight / 2 - logo.getHeight() / 2, 0);
            }

            if (this.spawnPending) {
               GameScreen.drawBackground(g);
            }

            if (this.accelerating) {
               if (this.wobbleStart != -1) {
                  // The tick difference is clamped to the last index, so late frames keep the
                  // final offset.
                  wobbleX = this.wobbleXSteps[Math.min(tickCount - this.wobbleStart, this.wobbleXSteps.length - 1)];
                  wobbleY = this.wobbleYSteps[Math.min(tickCount - this.wobbleStart, this.wobbleYSteps.length - 1)];
               }

               // From phase 2 onward, the shake table overrides the horizontal wobble.
               if (tickCount >= phase2Time) {
                  wobbleX = this.shakeOffsets[Math.min(tickCount - phase2Time, this.shakeOffsets.length - 1)];
               }

               if (tickCount >= phase4Time) {
                  GameScreen.drawIntroCharacter(g, true, 0);
               } else {
                  GameScreen.drawIntroCharacter(g, false, 0);
               }

               FlippysFlyingFrenzy.flippyHeadSprite.paint(g);
               // The thresholds are checked in ascending order, so the first one not yet reached
               // picks the face stage, from 0 to 4.
               if (tickCount < openTime) {
                  GameScreen.drawIntroFace(g, 0);
               } else if (tickCount < phase2Time) {
                  GameScreen.drawIntroFace(g, 1);
               } else if (tickCount < phase3Time) {
                  GameScreen.drawIntroFace(g, 2);
               } else if (tickCount < phase4Time) {
                  GameScreen.drawIntroFace(g, 3);
               } else {
                  GameScreen.drawIntroFace(g, 4);
               }
            }

            // Restores a full-screen clip so the borders are not limited by any clip left by the
            // drawing above.
            g.setClip(0, 0, FlippysFlyingFrenzy.screenWidth, FlippysFlyingFrenzy.screenHeight);
            GameScreen.drawBorders(g);
         }
      } catch (Exception e) {
         this.drawing = false;
         e.printStackTrace();
      }

      this.drawing = false;
   }

   public final void handleKey(int key) {
      if (this.soundMenuOpen) {
         // Left soft keys choose sound on (1) and right soft keys choose off (0). Either choice is
         // written and saved before the prompt closes.
         if (FlippysFlyingFrenzy.contains(key, FlippysFlyingFrenzy.leftSoftKeys)) {
            Persistence.writeInt("sound", 1);
            Persistence.updateRecord("sound");
            this.soundMenuOpen = false;
         }

         if (FlippysFlyingFrenzy.contains(key, FlippysFlyingFrenzy.rightSoftKeys)) {
            Persistence.writeInt("sound", 0);
            Persistence.updateRecord("sound");
            this.soundMenuOpen = false;
         }
      }

      // Fire is accepted only when `loadProgress` equals `loadTotal`, meaning the progress bar is
      // full.
      if (FlippysFlyingFrenzy.contains(key, FlippysFlyingFrenzy.fireKeys) && this.loadTotal == this.loadProgress) {
         this.releaseResources();
         FlippysFlyingFrenzy.releaseIntro();
      }

      // Runs for every key, whatever state is active.
      Input.clearKeyPrev();
   }

   /**
    * Frees the intro images and resets `targetY` to the resting position. Clearing `running` makes
    * `runLoop` leave its loop after the current iteration.
    */
   public final void releaseResources() {
      this.currentSplash = null;
      FlippysFlyingFrenzy.flippyFaceSprite.frames[1] = null;
      FlippysFlyingFrenzy.flippyFaceSprite.frames[2] = null;
      FlippysFlyingFrenzy.flippyFaceSprite.frames[3] = null;
      htfLogo = null;
      System.gc();
      targetY = FlippysFlyingFrenzy.screenHeight - (FlippysFlyingFrenzy.flippyHeadSprite.height + (FlippysFlyingFrenzy.flippyBodySprite.height - 7));
      this.running = false;
   }
}
