/*
 * Runs the game's screen state machine. loadResources and then loadSounds fill the board, the text
 * table and the images. paint or setPendingState stores a next state, and applyPendingState later
 * makes it current and runs its entry work, such as starting sounds and resetting cursors. Each
 * paint call reads GameCanvas.lastKey for the current state and draws that state, handing play
 * screens to the Stage and any open dialog to the Dialog. The static digitCursor and blinkTick are
 * shared by several screens as cursors, blink counters or animation ticks, so every applied state
 * change resets them.
 */
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds one Stage and one Dialog that both get this screen in their constructors. Most state lives
 * in static fields, so a second instance would share the current, next and previous state with the
 * first.
 */
public final class GameScreen {
   /**
    * Stays -1 from construction until applyPendingState first applies a pending state, so paint
    * draws nothing before then.
    */
   private static int screenState;
   /**
    * -1 means no change is pending. applyPendingState acts only on values of 0 or more.
    */
   private static int nextState = -1;
   /**
    * The state left by the last applied change. The help screen and the pause screen return to it.
    */
   private static int prevState = -1;
   /**
    * Its meaning depends on the screen. The title screen uses it as a 0..7 blink counter, the slot
    * menu as the level column 0..9, and drawOptionList treats 0 as still animating and anything
    * above 0 as accepting keys.
    */
   static int digitCursor = 0;
   /**
    * Counts frames of the option list slide-in animation, and cycles 0..7 as the blink phase of
    * the slot menu.
    */
   static int blinkTick = 0;
   /**
    * The highlighted row of an option list, or the highlighted slot 0..2 in the slot menu.
    * recordChoice also uses it to pick which unlock bit to set.
    */
   private int selectedRow;
   private Stage board;
   private TextTable textTable;
   private int pageIndex;
   private int pageCount;
   /**
    * Number of help text lines. pageCount is this divided by 16, rounded up.
    */
   private int lineCount;
   // Menu labels, 7 characters each; index 27 is the sound on/off marker
   private StringBuffer labels = new StringBuffer("创 新 模 式经 典 模 式游 戏 帮 助音效    开退 出 游 戏 天地游专区 游戏积 分查询继 续 游 戏提     示试 玩 一 次");
   /**
    * Drawn only on the title screen. It is set to null on entry to state 2, so the title screen
    * cannot be drawn again after that.
    */
   private Image background;
   private static Sound soundTitle;
   static Sound soundFound;
   private static Sound soundLose;
   private static Sound soundConfirm;
   private static Sound soundWin;
   private static Sound soundMove;
   private static Sound soundStart;
   static Sound soundMiss;
   /**
    * Images at fixed indices are fetched from here by every screen, and it is handed to the board
    * as its resource.
    */
   private ImageBank imageBank;
   /**
    * scrollX and scrollY are set on each state change. drawBackground multiplies them by
    * scrollTick to move the tiled background.
    */
   private int scrollX;
   private int scrollY;
   private int scrollTick;
   /**
    * Set when the trial game is started from state 8 and cleared on entry to the main menu.
    */
   boolean warningShown;
   public Dialog screenManager;

   public GameScreen(@SuppressWarnings("unused") GameCanvas canvas) {
      screenState = -1;
   }

   /**
    * Must run before loadSounds, because loadSounds hands the image bank to the board created
    * here. The reads from the bank come one after another, so their order here matches the order
    * of the data in the resource: dialog data, tables, background, digit strip, level data, then
    * help text.
    */
   public final void loadResources() throws IOException {
      GameCanvas.loadRecord();
      this.screenManager = new Dialog(this);
      this.board = new Stage(this);
      ImageBank bank = new ImageBank('r', 0, 0);
      this.screenManager.load(bank);
      GameCanvas.loadTables(bank.nextData());
      this.background = bank.readImage();
      this.board.digitImage = bank.readImage();
      this.board.readLevelData(bank.nextData());
      this.textTable = new TextTable(bank.nextData());
      this.lineCount = this.textTable.count;
      // Rounds up to whole pages of 16 lines. For example, 35 lines gives 35 / 16 = 2 and a
      // remainder of 3, so there are 3 pages.
      this.pageCount = this.textTable.count / 16;
      if (this.lineCount % 16 != 0) {
         ++this.pageCount;
      }

      bank.close();
   }

   /**
    * Uses this.board, so it throws a NullPointerException if loadResources has not run first.
    */
   public final void loadSounds() throws IOException {
      soundTitle = new Sound(0);
      soundFound = new Sound(1);
      soundLose = new Sound(2);
      soundConfirm = new Sound(3);
      soundWin = new Sound(4);
      soundMove = new Sound(5);
      soundStart = new Sound(6);
      soundMiss = new Sound(7);
      this.imageBank = new ImageBank('p', 33, 16);
      this.imageBank.close();
      this.board.resource = this.imageBank;
   }

   /**
    * Does nothing unless a state is pending. When one is, it records the old state in prevState,
    * clears the pending value and runs the entry work of the new state.
    */
   public final void applyPendingState() {
      if (nextState >= 0) {
         // The scroll speed keeps the absolute values of x and y adding to 4 for any scrollX in
         // range. For example, scrollX = -3 gives scrollY = 1.
         this.scrollX = GameCanvas.randomInRange(-4, 4);
         this.scrollY = 4 - Math.abs(this.scrollX);
         prevState = screenState;
         screenState = nextState;
         nextState = -1;
         digitCursor = 0;
         blinkTick = 0;
         switch (screenState) {
            case 0:
               GameCanvas.loopSound(soundTitle);
               return;
            case 1:
               this.board.releaseImages();
               // Starts the slot cursor on the board's last level (level 1 goes to row 0), or on
               // row 0 when the level is 0, and puts the level column on the last digit of the
               // stage.
               this.selectedRow = this.board.level == 0 ? 0 : this.board.level - 1;
               digitCursor = this.board.stage % 10;
               return;
            case 2:
               this.selectedRow = 0;
               this.warningShown = false;
               this.board.stage = 0;
               // Frees the title image once the main menu opens. The board's images are released
               // as well.
               this.background = null;
               this.board.releaseImages();
               return;
            case 3:
               return;
            case 4:
               this.pageIndex = 0;
               return;
            case 5:
               return;
            default:
               return;
            case 16:
               return;
            case 19:
               GameCanvas.playSound(soundLose);
               return;
            case 20:
               this.selectedRow = 0;
               return;
            case 21:
               GameCanvas.playSound(soundWin);
               return;
            case 22:
               // The end-of-game sound depends on the mode: mode 1 plays the lose sound and the
               // other modes play the win sound.
               GameCanvas.playSound(this.board.mode == 1 ? soundLose : soundWin);
               return;
         }
      }
   }

   public static void setPendingState(int state) {
      nextState = state;
   }

   public static void drawLeftLabel(String text, int color) {
      GameCanvas.graphics.setColor(color);
      GameCanvas.graphics.drawString(text, 6, 301, Graphics.TOP | Graphics.LEFT);
   }

   public static void drawRightLabel(String text, int color) {
      GameCanvas.graphics.setColor(color);
      GameCanvas.graphics.drawString(text, 234, 301, Graphics.TOP | Graphics.RIGHT);
   }

   /**
    * Handles input and drawing in one pass for the current state. Any state change it makes only
    * takes effect when applyPendingState next runs.
    */
   public final void paint(Graphics graphics) {
      // While a dialog is open, it gets every paint call, so no screen below reads keys during
      // that time.
      if (Dialog.dialogState > 0) {
         this.screenManager.paint(graphics);
      } else {
         switch (screenState) {
            case 0:
               // Any lastKey other than 268435455 leaves the title screen for the main menu and
               // stops the looping title music.
               if (GameCanvas.lastKey != 268435455) {
                  GameCanvas.stopSound();
                  nextState = 2;
               }

               graphics.drawImage(this.background, 0, 0, Graphics.TOP | Graphics.LEFT);
               graphics.drawImage(this.imageBank.getImage(25), 120, 277, Graphics.TOP | Graphics.HCENTER);
               // digitCursor cycles 0..7 here, so the prompt shows for 4 frames and hides for 4.
               if (digitCursor < 4) {
                  drawOutlinedText(GameCanvas.graphics, "按任意键开始", 120, 284, Graphics.TOP | Graphics.HCENTER, 0, 16777215);
               }

               digitCursor = (digitCursor + 1) % 8;
               break;
            case 1:
               this.drawSlotMenu(graphics);
               break;
            case 2:
               this.drawBackground(graphics);
               int choice;
               // Save byte 1457 is still 0 until the trial has been started from state 8. Until
               // then, the 7-entry list that includes the trial entry (code 9) is shown.
               if (GameCanvas.readSaveByte(1457) == 0) {
                  choice = this.drawOptionList(graphics, 7, 70406169, 34);
               } else {
                  choice = this.drawOptionList(graphics, 6, 4400385, 50);
               }

               switch (choice) {
                  case 0 -> {
                     // Both mode entries check a save counter at offset 132 before opening the
                     // slot menu; if it is 0, a message is shown instead. recordChoice increments
                     // these same counters.
                     if (GameCanvas.readSaveBits(132, 3) == 0) {
                        this.screenManager.showMessage(3, false, false);
                     } else {
                        this.board.mode = choice;
                        nextState = 1;
                     }
                  }
                  case 1 -> {
                     if (GameCanvas.readSaveBits(132, 2) == 0) {
                        this.screenManager.showMessage(2, false, false);
                     } else {
                        this.board.mode = choice;
                        nextState = 1;
                     }
                  }
                  case 2 -> nextState = 4;
                  case 3 -> GameCanvas.toggleVolume(null);
                  case 4 -> {
                     MessageSender.state = 0;
                     this.screenManager.pendingAction = 262;
                     Dialog.setDialog(17413);
                  }
                  case 5 -> {
                     MessageSender.state = 0;
                     this.screenManager.pendingAction = 6;
                     Dialog.setDialog(17413);
                  }
                  case 9 -> {
                     this.board.mode = 1;
                     nextState = 8;
                  }
               }
               break;
            case 3:
            default:
               break;
            case 4:
               switch (GameCanvas.lastKey) {
                  // -7 returns to whichever screen opened help, using prevState.
                  case -7 -> nextState = prevState;
                  case -4, Canvas.KEY_NUM6 -> this.pageIndex = GameCanvas.nextIndex(this.pageIndex, this.pageCount, false);
                  case -3, Canvas.KEY_NUM4 -> this.pageIndex = GameCanvas.prevIndex(this.pageIndex, this.pageCount, false);
               }

               this.drawBackground(graphics);
               graphics.setColor(0);
               graphics.drawRect(1, 1, 237, 298);
               graphics.setColor(0);
               if (this.pageIndex > 0) {
                  graphics.drawLine(6, 160, 6, 154);
                  graphics.drawLine(5, 160, 2, 157);
                  graphics.drawLine(2, 157, 5, 154);
               }

               // Each arrow is drawn only when there is a page on that side. For example, on page
               // 0 of 3 only the right arrow shows.
               if (this.pageIndex < this.pageCount - 1) {
                  graphics.drawLine(233, 160, 233, 154);
                  graphics.drawLine(234, 160, 237, 157);
                  graphics.drawLine(237, 157, 234, 154);
               }

               int lineY = 7;
               int lineIndex = this.pageIndex * 16;

               for (int row = 0; row < 16 && lineIndex < this.lineCount; lineY += 18) {
                  graphics.drawString(this.textTable.getLine(lineIndex), 10, lineY, Graphics.TOP | Graphics.LEFT);
                  ++row;
                  ++lineIndex;
               }

               graphics.drawString(new StringBuffer()
                  .append("- ")
                  .append(this.pageIndex + 1)
                  .append("/")
                  .append(this.pageCount)
                  .append(" -")
                  .toString(), 120, 302, Graphics.TOP | Graphics.HCENTER);
               drawRightLabel("返回", 0);
               break;
            case 5:
               break;
            case 6:
               switch (GameCanvas.lastKey) {
                  // On the pause screen, -7 quits to the main menu, and a confirm key resumes the
                  // state that was paused.
                  case -7 -> nextState = 2;
                  case -6, -5, Canvas.KEY_NUM5 -> nextState = prevState;
               }

               graphics.setColor(16777185);
               graphics.fillRect(0, 142, 240, 20);
               graphics.fillRect(0, 299, 240, 20);
               graphics.setColor(0);
               graphics.drawString("暂        停", 120, 143, Graphics.TOP | Graphics.HCENTER);
               drawLeftLabel("继续", 0);
               drawRightLabel("退出", 0);
               break;
            case 7:
               switch (GameCanvas.lastKey) {
                  case -7 -> {
                     // Volume 0 turns sound off and 80 turns it on. Either choice then goes to the
                     // title screen.
                     GameCanvas.volume = 0;
                     nextState = 0;
                  }
                  case -6, -5, Canvas.KEY_NUM5 -> {
                     GameCanvas.volume = 80;
                     nextState = 0;
                  }
               }

               this.drawBackground(graphics);
               graphics.drawImage(this.imageBank.getImage(25), 120, 142, Graphics.TOP | Graphics.HCENTER);
               drawOutlinedText(graphics, "要打开音效吗?", 120, 149, Graphics.TOP | Graphics.HCENTER, 0, 16777215);
               drawLeftLabel("打开", 0);
               drawRightLabel("关闭", 0);
               break;
            case 8:
               this.drawBackground(graphics);
               switch (GameCanvas.lastKey) {
                  case -7 -> nextState = 2;
                  case -6, -5, Canvas.KEY_NUM5 -> {
                     this.warningShown = true;

                     // A failed load is ignored. The trial flag is still saved and play starts
                     // anyway.
                     try {
                        this.board.load(1, 1, true);
                     } catch (Exception ignored) {
                     }

                     // Marks the trial as used, so the main menu shows the 6-entry list from then
                     // on.
                     GameCanvas.writeSaveByte((byte)1, 1457);
                     GameCanvas.saveRecord();
                     GameCanvas.playSound(soundStart);
                     nextState = 16;
                  }
               }

               graphics.setColor(0);
               graphics.drawString("本游戏提供一局简单试", 120, 105, Graphics.TOP | Graphics.HCENTER);
               graphics.drawString("玩,开启\"创新模式\"和", 120, 123, Graphics.TOP | Graphics.HCENTER);
               graphics.drawString("\"经典模式\"会有更多", 120, 141, Graphics.TOP | Graphics.HCENTER);
               graphics.drawString("真人美女和更丰富的", 120, 159, Graphics.TOP | Graphics.HCENTER);
               graphics.drawString("精彩内容等你来挑战哦", 120, 177, Graphics.TOP | Graphics.HCENTER);
               drawLeftLabel("确认", 0);
               drawRightLabel("返回", 0);
               break;
            case 9:
               break;
            case 16:
               // The board moves its cursor before the frame is drawn, every paint call.
               this.board.moveCursor();
               this.board.renderFrame(graphics);
               break;
            case 17:
               break;
            case 18:
               break;
            case 19:
               this.board.renderRetry(graphics);
               break;
            case 20:
               this.drawBackground(graphics);
               graphics.drawImage(this.board.background, 0, 0, Graphics.TOP | Graphics.LEFT);
               // 17272 packs the label codes 8, 7, 3 and 4, lowest first: hint, continue, sound
               // and exit. The switch cases match these codes, and -2 (the -7 key) also resumes
               // play.
               switch (this.drawOptionList(graphics, 4, 17272, 151)) {
                  case -2 -> nextState = 16;
                  case 3 -> GameCanvas.toggleVolume(null);
                  case 4 -> nextState = 2;
                  case 7 -> nextState = 16;
                  case 8 -> {
                     this.board.useHint();
                     nextState = 16;
                  }
               }
               break;
            case 21:
               this.board.renderWin(graphics);
               break;
            case 22:
               this.board.renderLose(graphics);
               break;
            case 32:
               this.board.renderTransition(graphics);
         }
      }
   }

   // labelCodes packs one 4-bit label index per row, lowest row first
   private int drawOptionList(Graphics graphics, int count, int labelCodes, int y) {
      // Returns -1 when nothing was chosen, -2 for the -7 key, or the 4-bit label code of the
      // selected row on confirm. Keys are ignored until the slide-in animation has set digitCursor
      // above 0.
      int result = -1;
      if (digitCursor > 0) {
         switch (GameCanvas.lastKey) {
            case -7 -> result = -2;
            case -6, -5, Canvas.KEY_NUM5 -> {
               GameCanvas.playSound(soundConfirm);
               result = labelCodes >> (this.selectedRow << 2) & 15;
            }
            case -2, Canvas.KEY_NUM8 -> {
               GameCanvas.playSound(soundMove);
               this.selectedRow = GameCanvas.nextIndex(this.selectedRow, count, true);
            }
            case -1, Canvas.KEY_NUM2 -> {
               GameCanvas.playSound(soundMove);
               this.selectedRow = GameCanvas.prevIndex(this.selectedRow, count, true);
            }
         }
      }

      int rowTop = y;
      // Each label is 7 characters long, so label 3 covers characters 21..27. Character 27 is
      // rewritten every frame to match the current volume.
      this.labels.setCharAt(27, GameCanvas.volume != 0 ? '开' : '关');
      String text = this.labels.toString();

      for (int row = 0; row < count; ++row) {
         y = rowTop;
         if (digitCursor == 0) {
            // rows slide in from the bottom one after another
            int step = blinkTick + (row << 1);
            if (row > step >> 2) {
               break;
            }

            if (row == step >> 2) {
               y = rowTop + (3 - (step & 3)) * (320 - rowTop) / 4;
            }
         }

         graphics.drawImage(this.imageBank.getImage(25), 120, y, Graphics.TOP | Graphics.HCENTER);
         if (this.selectedRow == row) {
            graphics.drawImage(this.imageBank.getImage(30), 60, y + 7, Graphics.TOP | Graphics.HCENTER);
            graphics.drawImage(this.imageBank.getImage(30), 180, y + 7, Graphics.TOP | Graphics.HCENTER);
         }

         // Cuts out the 7-character label picked by this row's 4-bit code. For example, code 3
         // gives characters 21..28.
         drawOutlinedText(
            graphics, text.substring((labelCodes >> (row << 2) & 15) * 7, (labelCodes >> (row << 2) & 15) * 7 + 7), 120, y + 7, Graphics.TOP | Graphics.HCENTER, 0, 16777215
         );
         rowTop += 36;
      }

      ++blinkTick;
      // The animation ends once the last row's step passes its slot. For example, with 4 rows that
      // happens when (blinkTick + 8) >> 2 > 4, which is first true at blinkTick 12.
      if ((blinkTick + (count << 1)) >> 2 > count) {
         digitCursor = 1;
      }

      return result;
   }

   /**
    * Draws the text four times in black, shifted one pixel left, right, up and down, then once in
    * color on top, to give it an outline. The text is always centered at x 120, whatever x, anchor
    * or outline color is passed.
    */
   private static void drawOutlinedText(Graphics graphics, String text, int x, int y, int anchor, int outlineColor, int color) {
      graphics.setColor(0);
      graphics.drawString(text, 119, y, Graphics.TOP | Graphics.HCENTER);
      graphics.drawString(text, 121, y, Graphics.TOP | Graphics.HCENTER);
      graphics.drawString(text, 120, y - 1, Graphics.TOP | Graphics.HCENTER);
      graphics.drawString(text, 120, y + 1, Graphics.TOP | Graphics.HCENTER);
      graphics.setColor(color);
      graphics.drawString(text, 120, y, Graphics.TOP | Graphics.HCENTER);
   }

   /**
    * Uses a vertical strip of 8 by 9 pixel digit cells. For each character it clips to one 8-pixel
    * cell and draws the strip raised by digit * 9, so for example digit 3 draws at y - 27. The
    * clip is then reset to the full 240 by 320 screen. Returns the starting x.
    */
   public static int drawNumber(Graphics graphics, Image digits, int x, int y, int value, int minLength, boolean leadingZeros, int anchor, int digitWidth, int digitHeight) {
      String text = Long.toString(value);
      int length;
      if ((length = text.length()) < 0) {
         text = new StringBuffer()
            .append("@@@@@@@@@@@@@@@@".substring(0, -length))
            .append(text)
            .toString();
         length = 0;
      }

      int startX = x;
      graphics.setClip(x, y, length * 8, 9);

      // the digit strip is drawn shifted so only the wanted digit falls inside the clip
      for (int i = 0; i < length; ++i) {
         graphics.drawImage(digits, x, y - (text.charAt(i) - 48) * 9, Graphics.TOP | Graphics.LEFT);
         x += 8;
      }

      graphics.setClip(0, 0, 240, 320);
      return startX;
   }

   private void drawBackground(Graphics graphics) {
      ++this.scrollTick;

      // The & 127 keeps the offset in 0..127 even when the speed is negative, and subtracting 128
      // starts tiling off screen, so the left and top edges are always covered. Each 128-pixel
      // cell is a 2 by 2 checkerboard of images 1 and 2.
      for (int x = (this.scrollX * this.scrollTick & 127) - 128; x < 240; x += 128) {
         for (int y = (this.scrollY * this.scrollTick & 127) - 128; y < 320; y += 128) {
            graphics.drawImage(this.imageBank.getImage(1), x, y, Graphics.TOP | Graphics.LEFT);
            graphics.drawImage(this.imageBank.getImage(1), x + 64, y + 64, Graphics.TOP | Graphics.LEFT);
            graphics.drawImage(this.imageBank.getImage(2), x + 64, y, Graphics.TOP | Graphics.LEFT);
            graphics.drawImage(this.imageBank.getImage(2), x, y + 64, Graphics.TOP | Graphics.LEFT);
         }
      }
   }

   private void drawSlotMenu(Graphics graphics) {
      // Slot 0 is always unlocked because of the | 1. The other slots need their bits in save byte
      // 1425 (mode 1) or 1441 (other modes). recordChoice sets these bits.
      int unlocked = GameCanvas.readSaveByte(this.board.mode == 1 ? 1425 : 1441) | 1;
      switch (GameCanvas.lastKey) {
         case -7 -> nextState = 2;
         case -6, -5, Canvas.KEY_NUM5 -> {
            if ((unlocked & 1 << this.selectedRow) == 0) {
               this.screenManager.showMessage(this.board.mode == 1 ? 4 : 5, false, false);
            } else {
               try {
                  // Loads the chosen slot and level, numbered from 1. A failed load is ignored and
                  // play still starts.
                  this.board.load(this.selectedRow + 1, digitCursor + 1, true);
               } catch (Exception ignored) {
               }

               GameCanvas.playSound(soundStart);
               nextState = 16;
            }
         }
         case -4, Canvas.KEY_NUM6 -> {
            GameCanvas.playSound(soundMove);
            digitCursor = GameCanvas.nextIndex(digitCursor, 10, true);
         }
         case -3, Canvas.KEY_NUM4 -> {
            GameCanvas.playSound(soundMove);
            digitCursor = GameCanvas.prevIndex(digitCursor, 10, true);
         }
         case -2, Canvas.KEY_NUM8 -> {
            GameCanvas.playSound(soundMove);
            this.selectedRow = GameCanvas.nextIndex(this.selectedRow, 3, true);
         }
         case -1, Canvas.KEY_NUM2 -> {
            GameCanvas.playSound(soundMove);
            this.selectedRow = GameCanvas.prevIndex(this.selectedRow, 3, true);
         }
      }

      this.drawBackground(graphics);
      int y = 30;
      // Cycles 0..7. The selected level mark is hidden while the phase is below 3, which is 3 of
      // every 8 frames.
      blinkTick = (blinkTick + 1) % 8;

      for (int slot = 0; slot < 3; y += 80) {
         graphics.drawImage(this.imageBank.getImage(20), 0, y, Graphics.TOP | Graphics.LEFT);
         graphics.drawImage(this.imageBank.getImage((slot == this.selectedRow ? 14 : 17) + slot), 16, y + 11, Graphics.TOP | Graphics.LEFT);
         if (slot == this.selectedRow) {
            graphics.drawImage(this.imageBank.getImage(22), 14, y - 2 + 11, Graphics.TOP | Graphics.LEFT);
         }

         int cleared;
         if (this.board.mode == 1) {
            // In mode 1, each slot keeps a 10-bit mask of cleared levels, one icon per level 18
            // pixels apart. Other modes show the slot's saved number instead.
            cleared = GameCanvas.readSaveBits(1282, slot);

            for (int level = 0; level < 10; ++level) {
               // the cursor mark blinks on the selected level
               if (slot != this.selectedRow || digitCursor != level || blinkTick >= 3) {
                  graphics.drawImage(this.imageBank.getImage(((cleared & 1 << level) == 0 ? 31 : 30)), 60 + level * 18, y + 46, Graphics.TOP | Graphics.LEFT);
               }
            }
         } else {
            graphics.drawImage(this.imageBank.getImage(28), 100, y + 46, Graphics.TOP | Graphics.LEFT);
            drawNumber(graphics, this.board.digitImage, 120, y + 53, GameCanvas.readSaveBits(1377, slot), 0, false, Graphics.TOP | Graphics.LEFT, 8, 9);
         }

         // Cuts the slot's 56-pixel-wide title out of one strip image, using slot * 56 as the x
         // offset into the strip.
         GameCanvas.drawRegion(this.imageBank.getImage(21), 100, y + 11, slot * 56, 0, 56, 33);
         ++slot;
      }

      drawLeftLabel("开始", 0);
      drawRightLabel("返回", 0);
   }

   /**
    * Increments a total count and a count for this choice in the save data, then applies the
    * choice's effect and saves. Choices 4 and 5 set the bit for the selected slot in the same
    * unlock bytes that drawSlotMenu reads, for mode 1 and for the other modes.
    */
   public final void recordChoice(int choice) {
      GameCanvas.writeSaveBits(GameCanvas.readSaveBits(4, 0) + 1, 4, 0);
      GameCanvas.writeSaveBits(GameCanvas.readSaveBits(132, choice) + 1, 132, choice);
      switch (choice) {
         case 1 -> this.board.useHint();
         case 4 -> GameCanvas.writeSaveByte((byte)(GameCanvas.readSaveByte(1425) | 1 << this.selectedRow), 1425);
         case 5 -> GameCanvas.writeSaveByte((byte)(GameCanvas.readSaveByte(1441) | 1 << this.selectedRow), 1441);
      }

      GameCanvas.saveRecord();
   }

   /**
    * Increments the counter at save offset 68, calls Dialog.setDialog(0), and then saves the
    * record.
    */
   public static void resetCounters(int choice) {
      GameCanvas.writeSaveBits(GameCanvas.readSaveBits(68, 0) + 1, 68, 0);
      Dialog.setDialog(0);
      GameCanvas.saveRecord();
   }
}
