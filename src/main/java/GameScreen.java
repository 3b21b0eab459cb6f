/*
 * Drives one screen of a two-sided tile battle and its story scenes, with paint() choosing a
 * routine by state on every frame. The story path loads portraits (state 12) and shows the script
 * (13), then loads battle images (1), and only after the last load does initGame build the boards
 * and units, because the unit constructors take those images. The battle (4) steps through
 * GameData.phase: choosing a player unit, casting, the enemy's reply and the result. Board tiles,
 * the units array and many GameData statics are shared by these methods. A win goes back through
 * state 12 with gameWon set, then to 15, and after the third level on to the credits (14).
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds two 8x8 boards: leftTiles at x 8..168 for the enemies and rightTiles at x 184..344 for the
 * players. Both are drawn into one 352-pixel-wide back buffer, and the screen shows a
 * 176-pixel-wide window of it.
 */
public final class GameScreen extends BaseScreen {

   
   // 左右格子地图
    public Tile[][] leftTiles = new Tile[8][8];
    /**
     * Indexed [col][row]. The player units in slots 0 to 4 stand here, and the enemy's tile spells
     * hit this board.
     */
    public Tile[][] rightTiles = new Tile[8][8];
    
    // 镜头偏移量。这是一个关键变量，用于实现左右镜头切换的效果。
    public static int scrollX;
    
    // 光标状态
    public static byte cursorCol, cursorRow;
    /**
     * The next free slot in units. createPlayerBoard and createEnemyBoard raise it as they fill
     * slots 0 to 9, and initGame sets it back to 0 afterwards.
     */
    public byte unitCount;


    // 角色数据
    public static Unit[] units = new Unit[10];
    
    
// --- 施法/技能相关状态 ---
    public boolean magicCasting = false; // 标志位：当前是否正在播放施法/受击动画
    /**
     * Set by clearTile or clearTileEnemy when a unit stands on a cleared tile. It makes the pause
     * after a cast 24 frames long instead of 12.
     */
    public boolean magicHit = false;     // 标志位：本次技能是否成功命中了目标
    /**
     * Counts the frames of the pause after a cast. It is reset to 0 when the count of 12 or 24 is
     * reached.
     */
    public byte castTimer = 0;           // 施法动画帧计数器

    // --- 角色立绘资源 ---
    public Image[] portraitImages = new Image[6];
    public Image backgroundImage,groundImage,backImage,foreImage,cursorImage;
    
    // --- NPC 对话系统状态 ---
    public byte lineIndex;      // 对话行索引
    /**
     * lines holds the wrapped text on screen now and nextLines the one fetched ahead. drawCredits
     * also uses lines for its first page.
     */
    public String[] lines = null, nextLines = null; // 对话文本分页
    /**
     * Becomes true when the script byte after the shown line is the end marker 9. The next key 14
     * then leaves the dialog.
     */
    public boolean textDone = false; // 对话是否已完全展示完毕

    // --- UI 交互资源 ---
    public Image[] enemyImages = new Image[5],
    			   playerImages = new Image[5];
    /**
     * Static, filled per level in frame 1 of loadGameImages and emptied by releaseImages.
     */
    public static Image[] treeImages = new Image[2];
    public static Image treeDeadImage;
    public Image  exitButton, optionButton;
    
    //行动顺序
    public byte[] unitOrder;
    //选择第几个角色
    public byte selectedIndex = 0,targetIndex = 0,menuIndex = 0,endTimer = 0;
    /**
     * The slot in units of the enemy picked by enemyTurn. applyEnemyMagic gives that slot 8
     * energy.
     */
    public byte enemyIndex;
    /**
     * Steer the two pages of drawCredits. firstText makes the text load once, and endCredits
     * switches to the closing line.
     */
    public boolean firstText = true,endCredits = false;
    /**
     * Runs from 0 to 5 and sets the grey level of the credits text. Keys are ignored until it
     * reaches 5.
     */
    public byte creditsTimer = 0;
    /**
     * Passes the MIDlet to BaseScreen. Nothing is loaded here, since the loading states do that
     * over several frames.
     */
    public GameScreen(GameMIDlet midlet) {
        super(midlet);
    }

// --- 战斗结算系统 ---
    
    /**
     * 绘制通关画面
     */
    private void drawRetry(Graphics g) {
        // Key 18 leaves the win page and moves on one level. GameData.level 0 or 1 becomes 1 or 2
        // and goes to the next story load (12), while 2 becomes 3 and goes to the credits (14).
        if (isPressed((byte) 18)) {
            GameData.dialogImage = null; // 释放通关图片内存
            GameData.gameWon = false;
            // 通过第三关(level=2)后进入终章(credits)，否则进入下一关的剧情
            if (++GameData.level == 3) {
                changeState((byte) 14);
            } else {
            	changeState((byte) 12);
            }
        } else {
            g.drawImage(GameData.dialogImage, 0, 0, 0);
        }
    }
    
    //绘制界面方法
    public final void paint(Graphics g) {
        // Any exception thrown by a state routine is caught here. That frame ends quietly, and the
        // key is still cleared in finally.
        try {
            g.setFont(font);//设置字样
            // The clip is reset at the start of every frame because drawMagicEffect narrows it to
            // the size of one effect frame.
            g.setClip(0, 0, 176, 204);
        switch (state) {
            case 1:
                drawGameLoading(g);
                break;
            case 2:
                drawTitle(g);//绘制标题
                break;
            case 3:
                drawMainMenu(g);//绘制主菜单
                break;
            case 4:
                drawGame(g);//绘制游戏内容
                break;
            case 6:
                drawAbout(g);//绘制关于界面
                break;
            case 7:
                drawSettings(g,subState);
                break;
             case 11:
                drawMenu(g);
                break;
             case 12:
                 drawDialogLoading(g);
                 break;
             case 13:
            	 drawDialog(g);
            	 break;
             case 14:
            	 drawCredits(g);
            	 break;
             case 15:
            	 drawRetry(g);
                 break;
             case 16:
             	 drawPause(g);
                 break;
             default:break;
            }
        } 
        catch (Exception ex) {
        } finally {
            // Clearing keyInput after each frame means a key seen by isPressed is acted on in one
            // frame only.
            keyInput = 0;//清空按键缓存，确保每一帧按键只响应一次
        }
	}
//绘制内部选项菜单
	private void drawMenu(Graphics g) {
		// 处理按键后进行绘制
		if (isPressed((byte) 14) || isPressed((byte) 18)) {
            // Both key 14 and key 18 confirm the highlighted item.
            handleMenuChoice();
        } else if (isPressed((byte) 11)) {
            // Moving up from item 0 wraps to item 2.
            menuIndex--;
        	if (menuIndex < 0)
				menuIndex = 2;
        } else if (isPressed((byte) 13)) {
            // Moving down from item 2 wraps to item 0, so menuIndex stays in 0..2.
            menuIndex++;
        	if (menuIndex == 3)
				menuIndex = 0;
        }
		// 绘制背景色块
		drawPanel(g);
		//绘制各个选项 (居中，选中项颜色反转)
                GameData.drawText(g, "\u7ee7\u7eed\u6e38\u620f", 88, 80, Graphics.HCENTER | Graphics.TOP, menuIndex == 0 ? 0xFFFFFF : 0, menuIndex == 0 ? 0x006666 : 0xFFFFFF);
                // Each item swaps its two colour arguments when selected: 0xFFFFFF and 0x006666
                // instead of 0 and 0xFFFFFF.
                GameData.drawText(g, "\u8bbe\u7f6e", 88, 100, Graphics.HCENTER | Graphics.TOP, menuIndex == 1 ? 0xFFFFFF : 0, menuIndex == 1 ? 0x006666 : 0xFFFFFF);
        // The last of the three items, drawn at y 120, 20 pixels below the one before.
        GameData.drawText(g, "\u8fd4\u56de\u5230\u4e3b\u83dc\u5355", 88, 120, Graphics.HCENTER | Graphics.TOP, menuIndex == 2 ? 0xFFFFFF : 0, menuIndex == 2 ? 0x006666 : 0xFFFFFF);		
    }

    /**
     * Resolves the item chosen in drawMenu. Item 0 goes back to lastState, the state
     * handleKeyNavigation saved when the menu was opened.
     */
    private void handleMenuChoice() {
        switch (menuIndex) {
        case 0:
            // 继续
            changeState(lastState);
        	break;
        case 1:
            // 设置
        	changeState((byte) 7);
            // Settings is opened with subState 11, which paint passes to drawSettings.
            subState = 11;
            break;
        case 2:// 返回
            // Goes to the main menu (state 3) with returnState 1. There is no break, but the
            // default branch that follows does nothing.
            changeState((byte) 3);
            returnState = 1;
        default: break;
        }
    }

    // 初始化NPC对话数据
    private void loadDialogText() {
        lineIndex = 0;
        textDone = false;
        // 预读取当前和下一句
        lines = GameData.splitLines(GameData.getDialog(GameData.level, lineIndex), 11);
        lineIndex++;
        // When this returns, lineIndex is 1 and points at the line fetched ahead. The line on
        // screen is therefore always lineIndex - 1.
        nextLines = GameData.splitLines(GameData.getDialog(GameData.level, lineIndex), 11);
    }

    // 加载头像资源
    private void loadPortraitImages() {
        // Loads one group per frame so each loading frame stays short. Frame 1 loads the level
        // background, frame 2 the six portraits, frames 3 to 11 load nothing, and frame 12 sets
        // loaded.
        switch (frame) {
        case 0:
        	return;
        case 1:
        	backgroundImage = GameData.loadImage("/spbg" + GameData.level + ".png");
            break;
        default:
            // The else-if below belongs to this range test, so frame 12 is reached only after
            // frames 2 to 11 have passed.
            if (frame >= 2 && frame <= 11) {
                if (frame == 2){
                	portraitImages = new Image[6]; 
    	        	for (byte i = 0; i < portraitImages.length; i++)
    				portraitImages[i] = GameData.loadImage("/p" + i + ".png"); 
            	}
        } else if (frame == 12){
            // drawDialogLoading sees this flag on the next frame.
            loaded = true;
        	}
            break;
        }
    }

    //图片加载过渡页面
    private void drawDialogLoading(Graphics g) {
        // The frame after loaded is set, this resets frame, prepares the script and moves to state
        // 13.
        if (loaded) {
            frame = 0;
            loadDialogText();
            needsInit = true;
            loaded = false;
            changeState((byte) 13);
        } else {
            // Loading runs before frame++, so the first call sees frame 0 and does nothing.
            loadPortraitImages();
            frame++;
            // 黑色背景
            g.setColor(0x000000);
            // The page fills the whole 176x204 screen.
            g.fillRect(0, 0, 176, 204);
            
            // 提示文字
            g.setColor(0xFFFFFF);
            // Text 18 from GameData is used as the loading caption on both loading pages.
            g.drawString(GameData.getText(18), 88, 60, Graphics.HCENTER | Graphics.TOP);
            
            // 进度条
            g.fillRect(38, 100, 10 * (frame > 10 ? 10 : frame), 5);
        }
    }

    // 剧情对话绘制
    private void drawDialog(Graphics g) {
        // 根据通关状态选择对应的剧本数据
        byte[][] dialogs = (GameData.gameWon) ? GameData.endingScript : GameData.normalScript;

        // 处理按键（返回主菜单或呼出游戏菜单）
        if (handleKeyNavigation()) return;

        // Key 14 turns the page, or leaves the dialog once textDone is set.
        if (isPressed((byte) 14)) {
            // On the last page, the portraits and background are dropped before the next screen
            // loads its images.
            if (textDone) {
                // 文本播放完毕，清理内存，准备进入对应的状态
                backgroundImage = null;
                portraitImages = null;
                System.gc();
                // After a won battle, the level's win image is loaded for drawRetry. Otherwise the
                // battle loader (state 1) runs next.
                if (GameData.gameWon) {
                // 加载通关大图
        		GameData.dialogImage = GameData.loadImage("/spw" + GameData.level + ".png");
                changeState((byte) 15);
                }  else {
                changeState((byte) 1);                	
                }
                return;
            } else {
                // The page fetched ahead becomes the page shown, and the next line is then read
                // from the script.
                lines = null;
                lines = nextLines;
                
                // 读取下一句
                if (dialogs[GameData.level][++lineIndex] == 9) { // 9 是代码标记的剧本结束符
                    // With no next line, nextLines becomes null and the page just shown is the
                    // last one.
                    nextLines = null;
                    textDone = true;
                } else {
                    // A script byte other than 9 means another line exists, so it is wrapped ahead
                    // of time.
                    nextLines = GameData.splitLines(GameData.getDialog(GameData.level, lineIndex), 11);
                }
            }
        }

        // --- 绘制 Galgame 风格立绘布局 ---
        // 背景大图
        g.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        // 人物立绘
        g.drawImage(portraitImages[dialogs[GameData.level][lineIndex - 1]], 88, 122, Graphics.BOTTOM | Graphics.HCENTER);
        
        // 对话框底板遮罩
        g.setColor(0x999966);
        // The panel covers y 119 to 203, which is the lower part of the screen under the portrait.
        // The portrait is anchored with its bottom at y 122.
        g.fillRect(0, 119, 176, 85);
        
        // 边框线
        g.setColor(0xCCCC99);
        g.drawLine(0, 120, 176, 120); 
        g.fillRect(0, 104, 60, 24); // 角色名背景
        g.fillRect(4, 130, 168, 70); // 文本框背景
        
        // 边框描边
        g.setColor(0x666633);
        g.drawRect(0, 104, 60, 24);
        g.drawRect(2, 106, 56, 20);
        g.drawRect(4, 130, 168, 70);
        g.drawRect(6, 132, 164, 66);
        
        // 绘制角色名称和对话内容
        g.setColor(0x000000);
        // The script byte for the shown line, dialogs[level][lineIndex - 1], picks both the
        // speaker name and the portrait drawn above.
        g.drawString(GameData.speakerNames[dialogs[GameData.level][lineIndex - 1]], 8, 107, Graphics.TOP | Graphics.LEFT);
        // Each wrapped part gets its own row, starting at y 134 and 20 pixels apart.
        for (byte i = 0; i < lines.length; i++) g.drawString(lines[i], 8, 134+20*i, Graphics.TOP | Graphics.LEFT);
    }

    // 初始化战斗棋盘
    private void initGame() {
        // The counts start at 0 because the create methods increment them. Players take slots 0 to
        // 4 and enemies 5 to 9, since createPlayerBoard runs first.
        GameData.playerCount = 0;
        // Both counts are checked by checkGameOver to end the battle.
        GameData.enemyCount = 0;
        // Starts with the enemy board in view. Phase 2 then glides the view to the player board.
        scrollX = 0;
        cursorCol = 0;
        cursorRow = 0;
        
        // 生成双方地图与角色
        createPlayerBoard();
        // Must run after createPlayerBoard so the enemies take slots 5 to 9.
        createEnemyBoard();
        
        // 创建离屏缓冲 (先把左侧和右侧两个 8x8 格子在屏幕外渲染成一张大图)
        GameData.backBuffer = Image.createImage(352, 204);
        // The buffer is 352 pixels wide so that both boards, each 176 pixels wide, fit side by
        // side.
        GameData.backGraphics = GameData.backBuffer.getGraphics();
        // The backdrop and the tile backs are drawn once here. Later they are redrawn only when a
        // spell changes a tile.
        redrawBoardBuffer();
        
        // A fresh array holds zeros, so refreshTurnOrder first clears the selection of units[0]
        // and then fills the array.
        unitOrder = new byte[5];
        unitCount = 0;
        
        // 重置战斗状态机
        GameData.phase = 2;
        // Phase 2 is player unit selection. The first frame of the battle opens there.
        GameData.menuSel = 0;
        // Setting the dirty flag with the count at 0 makes refreshTurnOrder build the order on the
        // first frame.
        GameData.turnOrderDirty = true;
        // refreshTurnOrder only adds to this count, so it has to start from 0 here.
        GameData.unitOrderCount = 0;
        selectedIndex = 0;
        GameData.magicMenuOpen = false;
        GameData.effectActive = false;
        magicCasting = false;
        magicHit = false;
        castTimer = 0;
    }

    // 加载战斗地图资源
    private void loadGameImages() {
        // Spreads the battle images over frames 1 to 10, one group per frame, and sets loaded at
        // frame 12. Frames 0, 3 and 11 load nothing.
        switch (frame) {
        case 0: return;
        // Each level has its own two tree images, named by level and then index.
        case 1: // 树木
            for (byte i = 0; i < treeImages.length; i++) 
            	treeImages[i] = GameData.loadImage("/tree" + GameData.level + i + ".png");
            treeDeadImage = GameData.loadImage("/treed.png");
            break;
        case 2: // 鸟类
            for (byte i = 0; i < GameData.birdImages.length; i++)
				GameData.birdImages[i] = GameData.loadImage("/bird" + i + ".png");
			break;
        case 3: return;
        case 4: 
        	// 仅第一关使用地面背景
        	if(GameData.level==0)
        	groundImage = GameData.loadImage("/background.png");
        	break;
        case 5:// 背景，第三关另有前景
        	backImage = GameData.loadImage("/back" +GameData.level+ ".png");
        	if(GameData.level==2){
        	foreImage =GameData.loadImage("/fore2.png");	
        	}
            break;
        case 6: 
        	cursorImage = GameData.loadImage("/mouse.png");
        	break;
        case 7: 
        	GameData.windowImage = GameData.loadImage("/magicwin.png");
        	GameData.listImage = GameData.loadImage("/magiclist.png");
        	GameData.coinImage = GameData.loadImage("/magicoin.png");
        	GameData.unitOnImage = GameData.loadImage("/uniton.png");
            break;
        case 8: 
        	for (byte i = 0; i < enemyImages.length; i++) {
        		enemyImages[i]=GameData.loadImage("/enemy" +(i+1)+ ".png");
        		playerImages[i]=GameData.loadImage("/player" +(i+1)+ ".png");		
			}
			break;
        case 9: 
        	for (byte i = 0; i < GameData.numberImages.length; i++) {
        		GameData.numberImages[i]=GameData.loadImage("/num" + i + ".png");		
			}
        	break;
        case 10:
        	exitButton = GameData.loadImage("/buexit.png");
        	optionButton = GameData.loadImage("/buoption.png");
        	break;
    
        // drawGameLoading sees this on the next frame, runs initGame and enters state 4.
        case 12: loaded = true; break;
        }
    }

    //释放资源
    private void releaseImages() {
		  // Drops every battle image before the story screen loads its own. System.gc() at the end
		  // asks the VM to reclaim the memory.
		  for (byte i = 0; i < treeImages.length; i++)
			  treeImages[i] = null;
		  treeDeadImage = null;
		  
		  for (byte i = 0; i < GameData.birdImages.length; i++)
			  GameData.birdImages[i] = null;
		  groundImage=null;
		  backImage=null;
		  foreImage=null;
		  cursorImage = null;
		  
		  GameData.windowImage = null;
		  GameData.listImage = null;
		  GameData.coinImage = null;
		  GameData.unitOnImage = null;
		  
		  for (byte i = 0; i < enemyImages.length; i++) {
			  enemyImages[i]=null;
			  playerImages[i]=null;		
		  }
		 
		  for (byte i = 0; i < GameData.numberImages.length; i++) {
			  GameData.numberImages[i]=null;	
		  }
		  
		  exitButton = null;
		  optionButton = null;
		
		  // Called from drawResult only on a win, before state 12 loads the portraits.
		  System.gc();
	  }

    // 战斗图片加载过渡
    private void drawGameLoading(Graphics g) {
        // Same two-step flow as drawDialogLoading. The units need playerImages and enemyImages, so
        // initGame runs only after all loading frames.
        if (loaded) {
            frame = 0;
            // Builds the boards, units and back buffer, and resets the battle state.
            initGame();
            needsInit = true;
            loaded = false;
            changeState((byte) 4);
        } else {
            // Loading happens before frame++, so frame 0 is a blank step.
            loadGameImages();
            frame++;
            
            g.setColor(0x000000);
            g.fillRect(0, 0, 176, 204);
            g.setColor(0xFFFFFF);
            g.drawString(GameData.getText(18), 88, 60, Graphics.HCENTER | Graphics.TOP);
            // The bar grows 10 pixels per frame up to 100, spanning x 38 to 138, which centres it
            // on the 176-pixel screen.
            g.fillRect(38, 100, 10 * (frame > 10 ? 10 : frame), 5);
        }
    }

    // 统一的按键导航处理 (返回主菜单或呼出游戏菜单)
    private boolean handleKeyNavigation() {
        // Returns false at once when no key is down, so the caller goes on with its frame.
        if(keyInput == 0) return false; 
        boolean handled = false;
        
        // Key 18 goes to the main menu with returnState 1. lastState is kept for a later resume.
        if(isPressed((byte) 18)){
        	lastState = state;
            changeState((byte) 3);
            returnState = 1;
            handled = true;
        } else if(isPressed((byte) 17)){
        	// Key 17 opens the in-game menu (state 11) with its first item selected.
        	// handleMenuChoice can return to this state later.
        	menuIndex=0;
        	lastState = state;
            changeState((byte) 11);
            handled = true;
        	}
        // True means the state has changed, and the caller skips the rest of its frame.
        return handled;
    }

    // 战斗主逻辑
    private void drawGame(Graphics g) {
        // When navigation leaves, nothing else is drawn or updated this frame.
        if (handleKeyNavigation()) return;
        // playBgm is called on every battle frame while music is on.
        if (GameData.musicOn)playBgm(); 

        // 绘制背景偏移缓冲
        g.drawImage(GameData.backBuffer, scrollX, 0, Graphics.TOP | Graphics.LEFT);
        // Units are drawn over the buffer, and the tile front directly under each unit is drawn on
        // top of it.
        drawUnits(g);
        // This may flag one random tile on each board before drawBoard draws the tiles.
        updateTileFlicker();
        // Tiles are drawn to the screen each frame, after the units.
        drawBoard(g); // 绘制砖块

        // --- 状态机转移轨道 ---
        switch (GameData.phase) {
        	// Phase 1 only moves and draws the cursor.
        	case 1:
        		moveCursor();
                drawCursor(g);
              break;
// Phase 2 waits until the player board is fully in view, then handles unit selection and bobs the
// marker over the selected unit.
case 2:
            // 向右滑动镜头并进入我方列阵选人
            if (scrollLeft()) {
                handleUnitSelect();
                drawMagicIcon(g, selectedIndex);
            }
      break;
          // Phase 3 is the player's cast. The magic id was set by handleUnitSelect.
          case 3:
              // Column 0 of magicData equal to 0 marks a spell aimed at a tile. Those spells are
              // cast on the enemy board, so the view glides there first.
              if (GameData.magicData[GameData.magicId][0] == 0) {
                  // 选择敌方地图落点，使用魔法
                  if (scrollRight()) {
                      // 1. 正在施法则更新魔法效果
                      if (GameData.effectActive || magicCasting) {
                          // This is called every frame while the effect plays and during the pause
                          // that follows, when magicCasting is true.
                          applyMagic();
                          drawMagicEffect(g);
                      } // 2. 如果没有施法
                      else {
                          moveCursor();
                          drawCursor(g);
                          confirmMagic();
                      }
                  }
              } else {
                  // 非地块魔法：滑到我方一侧选择目标
                  if (scrollLeft()) {
                      // 1. 正在施法则更新魔法效果
                      if (GameData.effectActive || magicCasting) {
                          applyMagic();
                          drawMagicEffect(g);
                      } 
                      // 2. 选目标
                      else {
                          drawTargetMode(g);
                          confirmMagic();
                      }
                  }
              }
              // Runs every frame of phase 3. It acts only after applyMagic has set magicCasting.
              updatePlayerCasting();
              break;
          // Phase 7 is the enemy's cast, set by updatePlayerCasting after enemyTurn. A tile spell
          // hits the player board, so the view glides to it.
          case 7:
              // Only the effect is played here, with no input, because enemyTurn has already
              // chosen the spell and the target.
              if (GameData.magicData[GameData.magicId][0] == 0) {
                  // 敌方对我方地块施法
                  if (scrollLeft()) {
                      if (GameData.effectActive) {
                          applyEnemyMagic();
                          drawMagicEffect(g);
                      }
                  }
              } else {
                  // 敌方施放非地块魔法
                  if (scrollRight()) {
                      if (GameData.effectActive) {
                          applyEnemyMagic();
                          drawMagicEffect(g);
                      }
                  }
              }
      	      // Returns to phase 2 once the pause after the enemy's cast has passed.
      	      updateEnemyCasting();
      	  break;
        	// Phase 10 is set by checkGameOver.
        	case 10:
        		drawResult(g);
            break;
        }
        // Checked after every frame of the phase machine, so the result page shows on the next
        // frame after the ending condition is met.
        checkGameOver();
        refreshTurnOrder();
        drawUnitBar(g);
    }

    /**
     * On level 2 the battle also ends when the unit in slot 9 is no longer alive. On any level it
     * ends when either side's count reaches 0.
     */
    private static void checkGameOver() {
    	// Only the last slot, units[9], is checked here.
    	if (GameData.level == 2 && !units[9].alive)GameData.phase = 10;
        // Once set, this holds phase 10 until drawResult leaves the screen.
        if (GameData.enemyCount == 0 || GameData.playerCount == 0) GameData.phase = 10;
    }

    /**
     * Shows the outcome for 40 frames and then leaves. The win test here is the same one
     * checkGameOver uses.
     */
    private void drawResult(Graphics g) {
        // A battle that is not won is shown as lost.
        if ((GameData.level == 2 && !units[9].alive) || (GameData.enemyCount == 0))
        	GameData.drawText(g, "\u6e38\u620f\u80dc\u5229", 88, 100, Graphics.HCENTER | Graphics.TOP, 0, 0xFFFFFF);
        else 
        	GameData.drawText(g, "\u6e38\u620f\u5931\u8d25", 88, 100, Graphics.HCENTER | Graphics.TOP, 0, 0xFFFFFF);
        // endTimer counts the frames of the result page. At 40 the screen changes and the timer is
        // reset.
        if (++endTimer == 40) {
            if ((GameData.level == 2 && !units[9].alive) || (GameData.enemyCount == 0)) {
                // A win frees the battle images and loads the story again, with gameWon set so
                // drawDialog uses endingScript.
                releaseImages();
                changeState((byte) 12);
                GameData.gameWon = true;
            } else {
                // A loss sends the player back to the main menu at level 0, with needsInit false.
                needsInit = false;
                GameData.level = 0;
                changeState((byte) 3);  
            }
            endTimer=0;
        }
 }
    
 /**
  * Draws the backdrop of both halves into the given Graphics, which is the back buffer when called
  * from redrawBoardBuffer.
  */
 private void drawBackdrop(Graphics g) {
    switch (GameData.level) {
    	case 0:
    		 // 背景绘制
            for (byte i = 0; i < 22; i++) {
                // Level 0 tiles groundImage in 16-pixel steps: 22 across times 16 is 352, and 12
                // down times 16 is 192.
                for (byte j = 0; j < 12; j++) {
                    // The shifts by 4 multiply the loop indices by 16.
                    g.drawImage(groundImage, i << 4,  j << 4, Graphics.TOP | Graphics.LEFT);
                }
            }
    		break;
    	case 1:
    		g.setColor(0xFFFFFF);
            g.fillRect(0,0, 352, 204);
            break;
    	case 2:
    		g.setColor(0x3A5D5F);
            g.fillRect(0,0, 352, 204);
    		break;
    	default:
	}
    // The left half uses foreImage on level 2 and backImage on other levels.
    if(GameData.level==2)g.drawImage(foreImage,0, 0, Graphics.TOP | Graphics.LEFT);
    else g.drawImage(backImage, 0, 0, Graphics.TOP | Graphics.LEFT);
    // The right half at x 176 always gets backImage.
    g.drawImage(backImage,176, 0, Graphics.TOP | Graphics.LEFT);
}
 
  /**
   * Draws the back of every tile on both boards into the buffer. Rows go from 0 to 7, and each row
   * draws columns from 7 down to 0, the same order drawBoard uses.
   */
  private void drawTiles(Graphics g) {
	  for (int i = 0; i < 8; i++) {
          // Row i is the inner index of tiles[col][row], so j walks the columns here.
          for (int j = 7; j >= 0; j--) {                          
          	leftTiles[j][i].drawBack(g);
          	rightTiles[j][i].drawBack(g);
          }
      }
  }

  /**
   * Enemies start with active false, so they stay hidden until clearTileEnemy hits them.
   */
  private void drawUnits(Graphics g) {
    	 for (int i = 0; i < units.length; i++) {
    		 // A unit is drawn only when it is both alive and active.
    		 if (units[i].alive && units[i].active) {
                 units[i].draw(g);
                 // Draw front part of tile in front of unit
                 if (i < 5) { // Player unit
                     // A unit on the last row, row 7, has no tile in front of it, so nothing is
                     // drawn over it.
                     if (units[i].row + 1 < 8) rightTiles[units[i].col][units[i].row + 1].drawFront(g);
                 } else { // Enemy unit
                     if (units[i].row + 1 < 8) leftTiles[units[i].col][units[i].row + 1].drawFront(g);
                 }
             }
    	 }
    	 // The magic menu is drawn after the units so it stays on top of them.
    	 GameData.drawMagicMenu(g);
    }
 
    /**
     * The cursor image starts at the centre of the cursor tile: x 8 + col*20 + 10 and y 16 +
     * row*20 + 10. For example, col 2 and row 1 give (58, 46).
     */
    private void drawCursor(Graphics g) {
    // The same formula works on the player board because its tiles start at x 184, and 184 - 176
    // is 8.
    g.drawImage(cursorImage, 8 + cursorCol * 20 + 10, 16 + cursorRow * 20 + 10, Graphics.TOP | Graphics.LEFT); 
  }

  /**
   * Uses isHeld, so a held key keeps moving the cursor. Vertical and horizontal moves can combine
   * in the same frame.
   */
  private void moveCursor() {
	  // Key 11 lowers the row and key 13 raises it, with each stopping at the edge of the board.
	  if (isHeld((byte) 11) && cursorRow > 0) cursorRow--;
      else if (isHeld((byte) 13) && cursorRow < 7) cursorRow++;
      if (isHeld((byte) 10) && cursorCol > 0) cursorCol--;
      else if (isHeld((byte) 12) && cursorCol < 7) cursorCol++;
  }

  /**
   * Rebuilds unitOrder, the list of player slots that still have hp, when turnOrderDirty is set.
   * The value 5 marks an empty entry, since player slots run from 0 to 4.
   */
  private void refreshTurnOrder() {
    if (GameData.turnOrderDirty) {
        // Clears the highlight of the unit selected until now before its position in the list
        // changes.
        units[unitOrder[selectedIndex]].selected = false;
        // Every entry is marked empty before the living units are added again.
        for (byte i = 0; i < 5; i++) unitOrder[i] = 5;
        // Example: with units 1 and 3 at hp 0 and the count starting at 0, unitOrder becomes {0,
        // 2, 4, 5, 5} and unitOrderCount becomes 3.
        for (byte i = 0; i < 5; i++) {
            if (units[i].hp > 0) {
                unitOrder[GameData.unitOrderCount] = i;
                GameData.unitOrderCount++;
            }
        }
        // Selection goes back to the first living unit, which is then highlighted.
        selectedIndex = 0;
        units[unitOrder[selectedIndex]].selected = true;
        GameData.turnOrderDirty = false;
    }
  }

  /**
   * Draws the strip at the bottom of the screen, from y 180 to 204, with one slot for each entry
   * of unitOrder.
   */
  private void drawUnitBar(Graphics g) {
    g.setColor(0x000000);
    // Painted after the buffer and tiles, so it covers the bottom 24 pixels of the board view.
    g.fillRect(0, 180, 176, 24);
    for (byte i = 0; i < 5; i++) {
        // Slots sit 32 pixels apart at x 11, 43, 75, 107 and 139. Empty entries (5) are skipped.
        if (unitOrder[i] != 5) units[unitOrder[i]].draw(g, 32 * i + 11, 182);
    }
    GameData.drawMagicMenu(g);
    g.drawImage(exitButton, 0, 204, Graphics.BOTTOM | Graphics.LEFT);
    g.drawImage(optionButton, 176, 204, Graphics.BOTTOM | Graphics.RIGHT);
}

/**
 * index is a position in unitOrder, not a unit slot.
 */
private void drawMagicIcon(Graphics g, byte index) { 
	// The marker is placed at screenX + scrollX + 6, so it follows the scrolling view.
	// frameCounter % 4 moves it down 0 to 3 pixels, giving a small bounce.
	g.drawImage(GameData.unitOnImage, units[unitOrder[index]].screenX + scrollX + 6, units[unitOrder[index]].screenY - 5 + GameData.frameCounter % 4, Graphics.BOTTOM | Graphics.LEFT); 
}

/**
 * Handles input in phase 2. Key 14 opens the two-item magic menu, a second key 14 confirms the
 * highlighted spell, and key 7 closes the menu.
 */
private void handleUnitSelect() {
    // 切换选中角色并处理魔法菜单
    moveUnitSelection();
    // While the menu is open, key 11 picks item 0 and key 13 picks item 1.
    if (GameData.magicMenuOpen) {
        if (isPressed((byte) 11)) {
        	GameData.menuSel = 0;
        } else if (isPressed((byte) 13)) {
        	GameData.menuSel = 1;                  
        }
    }if (isPressed((byte) 14)) {
        if (GameData.magicMenuOpen) {
            // Item 0 can always be cast. Item 1 needs canCast, which means 20 or more energy.
            if (GameData.menuSel == 0 || (GameData.menuSel == 1 && canCast(unitOrder[selectedIndex]))) {
            	// The spell id comes from magicTable, indexed by the unit's slot and the item
            	// chosen.
            	GameData.magicId = GameData.magicTable[unitOrder[selectedIndex]][GameData.menuSel];
            	GameData.magicMenuOpen = false;
            	GameData.phase = 3;
            }
        } else {
        	// Opening the menu always starts on item 0.
        	GameData.magicMenuOpen = true;
        	GameData.menuSel = 0;
        }
    }if (isPressed((byte) 7)) {
    	// Key 7 closes the menu without casting.
    	GameData.magicMenuOpen = false;
	}
}

/**
 * Two basic casts are enough, since each one adds 10 energy in applyMagic.
 */
private static boolean canCast(byte unit) {
    return units[unit].energy >= 20;
}

/**
 * Moves the highlight left or right through unitOrder, staying within 0..unitOrderCount-1.
 */
private void moveUnitSelection() {
    if (isPressed((byte) 10)) {
        if (selectedIndex > 0) {
            units[unitOrder[selectedIndex]].selected = false;
            selectedIndex--;
            units[unitOrder[selectedIndex]].selected = true;
        } 
    } else if (isPressed((byte) 12)) {       
        // The last living unit is at unitOrderCount - 1. Entries after it are the empty marker 5.
        if (selectedIndex < GameData.unitOrderCount - 1) {
            units[unitOrder[selectedIndex]].selected = false;
            selectedIndex++;
            units[unitOrder[selectedIndex]].selected = true;
        } 
    }
}

/**
 * Moves targetIndex within the same range as unitOrder, but leaves the selected flags unchanged.
 */
private void moveTargetSelection() {
    if (isPressed((byte) 10)) {
        if (targetIndex > 0) targetIndex--;
    } else if (isPressed((byte) 12)) {       
        if (targetIndex < GameData.unitOrderCount - 1) targetIndex++;
    }
}

/**
 * Input for a spell that is not aimed at a tile depends on the spell id. Spell 5 uses the cursor,
 * spell 6 marks every unit, and spell 7 picks one unit.
 */
private void drawTargetMode(Graphics g) {
	if (GameData.magicId == 5) {  // Cursor mode
        moveCursor();
        drawCursor(g);
    } else if (GameData.magicId == 6) {
    	// Spell 6 needs no choice from the player, so all five entries of unitOrder are marked.
    	for (byte i = 0; i < unitOrder.length; i++) drawMagicIcon(g, i);
    } else if (GameData.magicId == 7) {
    	// Spell 7 uses left and right to step targetIndex through the living units.
    	moveTargetSelection();
    	drawMagicIcon(g, targetIndex);
    }
}

/**
 * Once applyMagic sets magicCasting, this waits 24 frames after a hit or 12 after a miss. It then
 * has the enemy choose a move and starts phase 7.
 */
private void updatePlayerCasting() {
    if (magicCasting && magicHit) {
        // The frame count starts from 0, so the 24th frame after the cast ends the pause.
        if (++castTimer == 24) {
            castTimer = 0;
            magicCasting = false;
            magicHit = false;
            // 我方放完技能，无缝换成敌方出招
            enemyTurn();
            GameData.phase = 7;
            GameData.effectActive = true;
        }
    } else if (magicCasting) {
        // A miss waits only 12 frames before the enemy acts.
        if (++castTimer == 12) {
            castTimer = 0;
            magicCasting = false;
            enemyTurn();
            GameData.phase = 7;
            GameData.effectActive = true;
        }
    }
}

/**
 * Pauses after the enemy's cast in the same way, 24 frames after a hit and 12 after a miss, then
 * hands control back to phase 2.
 */
private void updateEnemyCasting() {
    if (magicCasting && magicHit) {
        if (++castTimer == 24) {
            castTimer = 0;
            magicCasting = false;
            magicHit = false;
            // No tile or unit changes are needed here, since applyEnemyMagic has already made
            // them.
            GameData.phase = 2;
        }
    } else if (magicCasting) {
        if (++castTimer == 12) {
            castTimer = 0;
            magicCasting = false;
            GameData.phase = 2;
        }
    }
}

/**
 * Key 14 sets up the chosen spell at the current target and starts its effect. Key 7 cancels back
 * to unit selection.
 */
private void confirmMagic() {
    // While effectActive is true, drawGame calls applyMagic instead of this method.
    if (isHeld((byte) 14)) {
    	loadMagicData();
    	System.out.println("M="+GameData.magicId);
    	GameData.effectActive = true;
    }	
    // Cancelling resets menuSel, so the magic menu opens on item 0 next time.
    if (isPressed((byte) 7)) {
        GameData.phase = 2;
        GameData.menuSel = 0;
    }
}

//施放魔法准备
private void loadMagicData() {    	
	// magicTimer starts at the frame count in column 7 minus 1. applyMagic applies the spell when
	// it counts down to 0.
	GameData.magicTimer =(byte) (GameData.magicData[GameData.magicId][7]-1);
	// Column 5 is the starting height of the descent and column 6 is the amount it drops per
	// frame.
	GameData.magicDrop = GameData.magicData[GameData.magicId][5];
	GameData.magicStep = GameData.magicData[GameData.magicId][6];
	GameData.magicW = GameData.magicData[GameData.magicId][2];
	GameData.magicH = GameData.magicData[GameData.magicId][3];
	// A spell with column 5 equal to 0 skips the descent and goes straight to the countdown.
	if (GameData.magicData[GameData.magicId][5] != 0) GameData.magicFalling = true;
        else GameData.magicFalling = false;
	// Tile spells aim at the cursor tile. effectX is the tile's centre and effectY is its bottom
	// edge, so col 3 and row 2 give (78, 76).
	if (GameData.magicData[GameData.magicId][0] == 0) {
		GameData.targetTile = true;
		// The effect image is anchored at its bottom centre, so its base sits on the bottom edge
		// of the tile.
		GameData.effectX = 8 + cursorCol * 20 + 10;
		GameData.effectY = 16 + cursorRow * 20 + 20;
		GameData.effectCol = cursorCol;
		GameData.effectRow = cursorRow;
	} else {
		GameData.targetTile = false;
		// Spell 5 also uses the cursor tile, but applyMagic applies it to the player board.
		if (GameData.magicId == 5) {
			GameData.effectX = 8 + cursorCol * 20 + 10;
			GameData.effectY = 16 + cursorRow * 20 + 20;
			GameData.effectCol = cursorCol;
			GameData.effectRow = cursorRow;
		} else if (GameData.magicId == 6) {
			// Spells 6 and 7 take their position from the unit at targetIndex, shifted by scrollX
			// into screen space.
			GameData.effectX = units[unitOrder[targetIndex]].screenX + 10 + scrollX;
	                GameData.effectY = units[unitOrder[targetIndex]].screenY + 20;
	                GameData.effectCol = units[unitOrder[targetIndex]].col;
	                GameData.effectRow = units[unitOrder[targetIndex]].row;
		} else if (GameData.magicId == 7) {
			GameData.effectX = units[unitOrder[targetIndex]].screenX + 10 + scrollX;
	                GameData.effectY = units[unitOrder[targetIndex]].screenY + 20;
	                GameData.effectCol = units[unitOrder[targetIndex]].col;
	                GameData.effectRow = units[unitOrder[targetIndex]].row;
			}
		}
	// A new image is loaded for every cast, named by the spell id.
	GameData.magicImage = GameData.loadImage("/magic" + GameData.magicId + ".png");
}

//进行魔法作用
private void applyMagic() {
    // There are two stages. While magicFalling, the effect descends as magicDrop falls by magicStep
    // each frame (40 with step 8 takes 5 frames). After that, magicTimer counts down and the
    // effect is applied once when it reaches 0.
    if (GameData.magicFalling) {
    	// magicDrop may end below 0. For example, 30 with a step of 8 ends at -2, and that is when
    	// the descent stops.
    	if ((GameData.magicDrop -= GameData.magicStep) <= 0) GameData.magicFalling = false;
	} else if (--GameData.magicTimer == 0) {
    		// The effect stops drawing its own path here. magicCasting, set below, keeps drawGame
    		// calling this method during the pause.
    		GameData.effectActive = false;
		// targetTile was set in loadMagicData from column 0 of magicData.
		if (GameData.targetTile) {
			// Spell 9 clears the 3x3 block around the target. Tiles past the board edge are
			// skipped, so a corner target clears 4 tiles.
			if (GameData.magicId == 9) {
                			for (byte col = (byte) (GameData.effectCol - 1); col <= GameData.effectCol + 1; col++) {
                    			for (byte row = (byte) (GameData.effectRow - 1); row <= GameData.effectRow + 1; row++) {
                       	 		if (col >= 0 && col < 8 && row >= 0 && row < 8) clearTileEnemy(col, row);
                    			}
                			}
           		} else clearTileEnemy(GameData.effectCol, GameData.effectRow);
			} else {
				// Spell 5 makes the 3x3 block on the player board usable again, and removes the
				// mark from any player unit standing there.
				if (GameData.magicId == 5) {
	                		for (byte col = (byte) (GameData.effectCol - 1); col <= GameData.effectCol + 1; col++) {
	                    		for (byte row = (byte) (GameData.effectRow - 1); row <= GameData.effectRow + 1; row++) {
	                        		if (col >= 0 && col < 8 && row >= 0 && row < 8) {
	                            			rightTiles[col][row].reachable = true;
	                            			for (int i = 0; i < 5; i++) {
	                                			if (units[i].col == col && units[i].row == row) units[i].marked = false;
	                            			}
	                        		}
	                    		}
	                		}
	           		} else if (GameData.magicId == 6) {
	                		// Indices 0 to 4 here are the player units, because createPlayerBoard
	                		// fills those slots first.
	                		for (byte i = 0; i < unitOrder.length; i++) {
	                    		// Each living player unit gains the amount in column 1 of
	                    		// magicData, and energyGain keeps that amount.
	                    		if (units[i].alive) {
	                        		units[i].energyGain = GameData.magicData[GameData.magicId][1];
	                        		units[i].energy += units[i].energyGain;
	                    		}
	                		}
	           		} else if (GameData.magicId == 7) {
	                		// hpRestored records the amount restored. For example, hp 12 becomes
	                		// 20 and hpRestored becomes 8.
	                		units[unitOrder[targetIndex]].hpRestored = (byte) (20 - units[unitOrder[targetIndex]].hp);
	                		// This sets hp to 20 directly, whatever its value was before.
	                		units[unitOrder[targetIndex]].hp = 20;
	           		}
			}
		// Tiles may have changed state, so the back buffer is redrawn.
		redrawBoardBuffer();
		// The caster gains 10 energy after a basic spell (item 0). A special spell (item 1) resets
		// its energy to 0.
		if (GameData.menuSel == 0) units[unitOrder[selectedIndex]].energy += 10;
		 else units[unitOrder[selectedIndex]].energy = 0;        
		// Starts the pause counted in updatePlayerCasting: 24 frames after a hit, 12 after a miss,
		// before the enemy acts.
		magicCasting = true;
       }
}

// 让系统敌方AI出招
private void enemyTurn() {
	// 随机选择一个出手的敌人
	enemyIndex = GameData.enemyTable[GameData.level][GameData.nextRandom() % 5];
	// 随机选择一个可用的格子作为目标
	byte col = (byte) (GameData.nextRandom() % 8);
       // The starting target is a random tile, which the loop below moves to a usable one.
       byte row = (byte) (GameData.nextRandom() % 8);
       // Draws until it lands on a reachable tile of the right board. With none left, every living
       // player unit has been hit and marked, so the search is skipped and the loop below aims.
       boolean open = false;
       // Checks whether any tile of the player board is still usable. This keeps the retry loop
       // from running forever.
       for (byte c = 0; c < 8; c++)
           for (byte r = 0; r < 8; r++)
               if (rightTiles[c][r].reachable) open = true;
       // Keeps drawing random tiles until it lands on a usable one.
       while (open && !rightTiles[col][row].reachable) {
           col = (byte) (GameData.nextRandom() % 8);
           row = (byte) (GameData.nextRandom() % 8);
           }
       // 若我方有被标记且存活的角色，则以其位置为目标
       int hit = 0;
       // A marked player unit that is still alive overrides the random target. If several are
       // marked, the last one in slot order wins.
       for (int u = 0; u < 5; u++) {
           if (units[u].marked) {
               if (units[u].alive) {
                   col = units[u].col;
                   row = units[u].row;
                   hit = 1;
               } 
           }
       }
       	// At 20 or more energy the enemy may use its second spell, and using it resets that
       	// enemy's energy to 0.
       	if (units[enemyIndex].energy >= 20) {
       	// 能量已满时可使用第二种魔法
             if ((GameData.magicTable[enemyIndex][1]) == 8) {
                 // A second spell of id 8 is used only when a marked unit was found. Otherwise the
                 // first spell is cast.
                 if (hit != 0) {
                     GameData.magicId = GameData.magicTable[enemyIndex][1];
                     units[enemyIndex].energy = 0;
                 } else GameData.magicId = GameData.magicTable[enemyIndex][0];
             } else if ((GameData.magicTable[enemyIndex][1]) == 9) {// 范围魔法
                 // The area spell 9 is used only when no marked unit was found, so it lands on a
                 // random usable tile instead.
                 if (hit == 0){ 
                   GameData.magicId = GameData.magicTable[enemyIndex][1];
                   units[enemyIndex].energy = 0;
             } else GameData.magicId = GameData.magicTable[enemyIndex][0];
             } else {
           	  // Any other second spell is used as soon as enough energy is stored.
           	  GameData.magicId = GameData.magicTable[enemyIndex][1];
           	  units[enemyIndex].energy = 0;
            }
       } else GameData.magicId = GameData.magicTable[enemyIndex][0];
       // Reads the same magicData columns that loadMagicData reads for the player's spells.
       GameData.magicTimer =(byte) (GameData.magicData[GameData.magicId][7]-1);
       GameData.magicDrop = GameData.magicData[GameData.magicId][5];
       GameData.magicStep = GameData.magicData[GameData.magicId][6];
       GameData.magicW = GameData.magicData[GameData.magicId][2];
       GameData.magicH = GameData.magicData[GameData.magicId][3];
       if (GameData.magicData[GameData.magicId][5] != 0) GameData.magicFalling = true;
       else GameData.magicFalling = false;
       // castTile is the enemy's counterpart of targetTile. applyEnemyMagic reads it.
       if (GameData.magicData[GameData.magicId][0] == 0) {
           GameData.castTile = true;
           GameData.effectX = 8 + col * 20 + 10;
           GameData.effectY = 16 + row * 20 + 20;
           GameData.effectCol = col;
           GameData.effectRow = row;
       } else {
           GameData.castTile = false;
           // Spell 5 is placed at the chosen tile. Other spells not aimed at a tile keep the
           // effect position from the previous cast.
           if (GameData.magicId == 5) {
               GameData.effectX = 8 + col * 20 + 10;
               GameData.effectY = 16 + row * 20 + 20;
               GameData.effectCol = col;
               GameData.effectRow = row;
           }
       }
       // As with the player's casts, the image is loaded fresh for each cast.
       GameData.magicImage=GameData.loadImage("/magic" + GameData.magicId + ".png");        
}

   /**
    * Plays the enemy's spell through the same descent and countdown as applyMagic, but applies it
    * to the player board and player units.
    */
   private void applyEnemyMagic() {
        if (GameData.magicFalling) {
           // The descent stops once magicDrop reaches 0 or less.
           if ((GameData.magicDrop -= GameData.magicStep) <= 0) GameData.magicFalling = false;
        } else if (--GameData.magicTimer == 0) {
            GameData.effectActive = false;
            // Spell 9 clears the 3x3 block around the target, and other tile spells clear one
            // tile.
            if (GameData.castTile) {
                if (GameData.magicId == 9) {
                    // 3x3 范围效果
                    for (byte col = (byte) (GameData.effectCol - 1); col <= GameData.effectCol + 1; col++) {
                    for (byte row = (byte) (GameData.effectRow - 1); row <= GameData.effectRow + 1; row++) {
                            if (col >= 0 && col < 8 && row >= 0 && row < 8) clearTile(col, row);
                        }
                    }
                } else clearTile(GameData.effectCol, GameData.effectRow);
            } else {
                // Only marks the tiles as usable. Unlike the player's spell 5 in applyMagic, it
                // does not touch the marked flags of units.
                if (GameData.magicId == 5) { // 恢复周围格子
                    for (byte col = (byte) (GameData.effectCol - 1); col <= GameData.effectCol + 1; col++) {
                        for (byte row = (byte) (GameData.effectRow - 1); row <= GameData.effectRow + 1; row++) {
                            if (col >= 0 && col < 8 && row >= 0 && row < 8) rightTiles[col][row].reachable = true;
                        }
                    }
                }
            }
            // The back buffer is redrawn to show the tile changes.
            redrawBoardBuffer();
            // Three enemy casts from 0 energy reach 24, enough for the second spell in enemyTurn.
            units[enemyIndex].energy += 8;
            magicCasting = true;
        }
    }

   /**
    * Makes a player tile unusable and flags any usable tiles in the 3x3 block around it.
    * enemyTurn's retry loop then skips the cleared tile.
    */
   private void clearTile(byte col, byte row) {
       rightTiles[col][row].reachable = false;
       // The bounds test keeps the search within the 8x8 board at the edges.
       for (byte nc = (byte) (col - 1); nc <= col + 1; nc++) {
           for (byte nr = (byte) (row - 1); nr <= row + 1; nr++) {
               if (nc >= 0 && nc < 8 && nr >= 0 && nr < 8 && rightTiles[nc][nr].reachable) rightTiles[nc][nr].flagged = true;
           }
       }
       // Every player unit on the tile takes the damage and is marked, which makes enemyTurn aim
       // at it next time.
       for (byte u = 0; u < 5; u++) {
           if (units[u].col == col && units[u].row == row) {
               // The damage is column 1 of the spell's magicData row, and damage keeps that
               // amount.
               units[u].damage = GameData.magicData[GameData.magicId][1];
               units[u].hp -= units[u].damage;
               units[u].active = true;
               units[u].marked = true;
               // A hit makes updatePlayerCasting and updateEnemyCasting wait 24 frames instead of 12.
               magicHit = true;
           }
       }
   }

   /**
    * The same as clearTile but on the enemy board. The enemy units in slots 5 to 9 are hit there,
    * and they are not marked.
    */
   private void clearTileEnemy(byte col, byte row) {
       leftTiles[col][row].reachable = false;
       for (byte nc = (byte) (col - 1); nc <= col + 1; nc++) {
           for (byte nr = (byte) (row - 1); nr <= row + 1; nr++) {
               if (nc >= 0 && nc < 8 && nr >= 0 && nr < 8 && leftTiles[nc][nr].reachable) leftTiles[nc][nr].flagged = true;
           }
       }
       // Loops over slots 5 to 9, the enemy units.
       for (byte u = 5; u < units.length; u++) {
           if (units[u].col == col && units[u].row == row) {
               units[u].damage = GameData.magicData[GameData.magicId][1];
               units[u].hp -= units[u].damage;
               // Being hit sets active, so drawUnits begins drawing this enemy.
               units[u].active = true;
               magicHit = true;
           }
       }
    }

    /**
     * Draws one frame of the effect through a clip window. Spell 5 is drawn at nine points 20
     * pixels apart, spell 6 on each player unit, and any other spell once.
     */
    private void drawMagicEffect(Graphics g) {
        if (GameData.magicId == 5) {
            // Spell 5 covers the 3x3 block around the target, matching the tiles it restores.
            for (int x = GameData.effectX - 20; x <= GameData.effectX + 20; x += 20) {
                for (int y = GameData.effectY - 20; y <= GameData.effectY + 20; y += 20) {
                    // The clip is a magicW by magicH window raised by magicDrop. The image is pushed
                    // down by magicTimer frame heights, so the window shows one frame of a
                    // vertical strip, and magicDrop lifts window and image together during the
                    // descent.
                    g.setClip(x - GameData.magicW / 2, y - GameData.magicH - GameData.magicDrop, GameData.magicW, GameData.magicH);
                    g.drawImage(GameData.magicImage, x, y + GameData.magicH * GameData.magicTimer - GameData.magicDrop, Graphics.BOTTOM | Graphics.HCENTER);
                }
            }
        } else if (GameData.magicId == 6) {
            // Spell 6 is drawn at every player unit in slots 0 to 4, at the same offsets
            // loadMagicData uses for a unit target.
            for (byte i = 0; i < unitOrder.length; i++) {
                g.setClip(units[i].screenX + 10 + scrollX - GameData.magicW / 2, units[i].screenY + 20 - GameData.magicH - GameData.magicDrop, GameData.magicW, GameData.magicH);
                g.drawImage(GameData.magicImage, units[i].screenX + 10 + scrollX, units[i].screenY + 20 + GameData.magicH * GameData.magicTimer - GameData.magicDrop, Graphics.BOTTOM | Graphics.HCENTER);
            }
        } else {
            // One window placed at effectX and effectY, using the same clip rule described for
            // spell 5 above.
            g.setClip(GameData.effectX - GameData.magicW / 2, GameData.effectY - GameData.magicH - GameData.magicDrop, GameData.magicW, GameData.magicH);
            g.drawImage(GameData.magicImage, GameData.effectX, GameData.effectY + GameData.magicH * GameData.magicTimer - GameData.magicDrop, Graphics.BOTTOM | Graphics.HCENTER);
        }
        GameData.drawMagicMenu(g);
    }

    // 镜头向右侧棋盘滑动，先加速后减速，到位时返回 true
    private static boolean scrollLeft() {
        // Each call moves the view one step toward -176. It returns true only on a call made once
        // the view is already there.
        boolean atEnd = false;
        // Starting from 0, the steps go 2, 6, 14, 26, then by 16 up to 170, then 174 and 176. The
        // glide speeds up and then slows down.
        if (scrollX == -176) atEnd = true;
        else if (-scrollX == 0 || -scrollX == 174) scrollX -= 2;
            else if (-scrollX == 2 || -scrollX == 170) scrollX -= 4;
                else if (-scrollX == 6) scrollX -= 8;
                    else if (-scrollX == 14) scrollX -= 12;
                        else scrollX -= 16;
        return (atEnd);
    }

    // 镜头向左侧棋盘滑动，先加速后减速，到位时返回 true
    private static boolean scrollRight() {
        // The mirror of scrollLeft, moving the view toward 0. It returns true only once 0 has been
        // reached.
        boolean atEnd = false;
        // Starting from -176, the offsets go 174, 170, 162, 150, then by 16 down to 6, then 2 and
        // 0.
        if (scrollX == 0) atEnd = true;
        else if (-scrollX == 176 || -scrollX == 2) scrollX += 2;
            else if (-scrollX == 174 || -scrollX == 6) scrollX += 4;
                else if (-scrollX == 170) scrollX += 8;
                    else if (-scrollX == 162) scrollX += 12;
                        else scrollX += 16;
        return (atEnd);
    }

    /**
     * For each board, when nextRandom() % 50 is 0, one random tile is flagged if it is usable.
     * Tiles that are not usable are left alone.
     */
    private void updateTileFlicker() {
        // Each board gets its own chance, so both may flag a tile in the same frame.
        if (GameData.nextRandom() % 50 == 0) {
            int col = GameData.nextRandom() % 8;
            int row = GameData.nextRandom() % 8;
            if (rightTiles[col][row].reachable) rightTiles[col][row].flagged = true;
        }
        if (GameData.nextRandom() % 50 == 0) {
            int col = GameData.nextRandom() % 8;
            int row = GameData.nextRandom() % 8;
            if (leftTiles[col][row].reachable) leftTiles[col][row].flagged = true;
        }
    }

 /**
  * Draws the tiles to the screen in the same order as drawTiles. This is called every frame, after
  * drawUnits.
  */
 private void drawBoard(Graphics g) {
	for (int i = 0; i < 8; i++) {
        for (int j = 7; j >= 0; j--) {
        	leftTiles[j][i].draw(g);
        	rightTiles[j][i].draw(g);
        }
    }
}

 /**
  * Fills the player board with tiles of random type 0 or 1, then places the five player units in
  * slots 0 to 4.
  */
 private void createPlayerBoard() {
  for (int i = 0; i < 8; i++) {
      for (int j = 0; j < 8; j++) {
          // Tile (j, i) is placed at x 184 + j*20 and y 16 + i*20, so the board spans x 184 to
          // 344.
          rightTiles[j][i] = new Tile((byte)(GameData.nextRandom() % 2), 184 + (j * 20), 16 + (i * 20));
      }
  }
  // 生成角色位置
  for (byte i = 0; i < 5; i++) {
      // Unit i is placed inside its own spawn rectangle from GameData.spawnArea: entries 0 and 1
      // bound the column, 2 and 3 bound the row.
      byte col = (byte) GameData.randomRange(GameData.spawnArea[i][0], GameData.spawnArea[i][1]);
      byte row = (byte) GameData.randomRange(GameData.spawnArea[i][2], GameData.spawnArea[i][3]);
      // Player unit i uses image i and id i.
      units[unitCount] = new Unit(playerImages[i], i, col, row);
      units[unitCount].active = true;
      unitCount++;
      GameData.playerCount++;
  }
}

 /**
  * Fills the enemy board at x 8 to 168 and places the five enemies for the level in slots 5 to 9,
  * using the same spawn areas as the players.
  */
 private void createEnemyBoard() {
for (int i = 0; i < 8; i++) {
    for (int j = 0; j < 8; j++) {
    	leftTiles[j][i] = new Tile((byte)(GameData.nextRandom() % 2), 8 + (j * 20), 16 + (i * 20));
    }
}
// Unit i takes its id from GameData.enemyTable for the level.
for (byte i = 0; i < 5; i++) {
    byte col = (byte) GameData.randomRange(GameData.spawnArea[i][0], GameData.spawnArea[i][1]);
    byte row = (byte) GameData.randomRange(GameData.spawnArea[i][2], GameData.spawnArea[i][3]);
    // The id minus 5 picks the image, so the table values are expected to run from 5 to 9, one for
    // each of the five enemy images.
    units[unitCount] = new Unit(enemyImages[GameData.enemyTable[GameData.level][i]-5], GameData.enemyTable[GameData.level][i], col, row);
    // Enemies start hidden and become visible when clearTileEnemy hits them.
    units[unitCount].active = false;
    unitCount++;
    GameData.enemyCount++;
}
}

    /**
     * Repaints the backdrop and the tile backs into the back buffer. This must run after any
     * change to whether a tile is usable.
     */
    private void redrawBoardBuffer() {
    	drawBackdrop(GameData.backGraphics);
    	drawTiles(GameData.backGraphics);
 }
 private void drawCredits(Graphics g) {
    g.setColor(0x000000);
    g.fillRect(0, 0, 176, 204);
    	// 51 times creditsTimer gives grey levels 0, 51 up to 255 for timer values 0 to 5.
    	g.setColor(51 * creditsTimer, 51 * creditsTimer, 51 * creditsTimer);
    // endCredits selects the second page.
    if (endCredits) {
        g.drawString("\u611f\u8c22\u60a8\u7684\u53c2\u4e0e\u3002", 88, 100, Graphics.HCENTER | Graphics.TOP);
    } else {
        // The first page's text is loaded once, the first time this page is shown.
        if (firstText) {
        lines = GameData.splitLines(GameData.getDialog(GameData.level, 0), 11);
    	firstText = false;
        }
    	for (byte i = 0; i < lines.length; i++) g.drawString(lines[i], 8, 20+20*i, Graphics.TOP | Graphics.LEFT);
    }if (creditsTimer < 5) {
        ++creditsTimer;
   } else if (keyInput != 0) {
    creditsTimer = 0;
    // Leaving resets the flags for the next time the credits are shown.
    if (endCredits) {
        firstText = true;
        endCredits = false;
        needsInit = false;
        GameData.level = 0;
        changeState((byte) 3);   
    } else {
    	endCredits = true;
      }
   }
}
}
