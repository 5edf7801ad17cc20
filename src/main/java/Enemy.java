/*
 * Drives one non-player entity per tick. updateAi reloads tuning values and, while flag 1074266112
 * is set, calls updateState. While the game is in state 5, updateState dispatches by entity type
 * to a patrol-and-attack state machine or to a level exit check. takeHit only lowers health and
 * sets a flag, and runStateMachine reacts to that flag on a later pass. Positions are fixed point
 * with 8 fractional bits, and the hero, camera and collision results are shared through static
 * fields of MainCanvas and Entity.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class Enemy extends Entity
{
	public static Random random = new Random();

	/**
	 * The base update runs first. Entities with attribute 1 and a group index of 0 or more copy
	 * properties 15 to 19 into params[1..5]. Attribute 2 reinitialises motion and sets bit
	 * 0x1000000 of extraFlags. updateState is reached from here only when hasFlag(1074266112) is
	 * true.
	 */
	public final void updateAi(){
		super.updateAi();
		if(hasAttribute(1) && groupIndex>=0){
			params[1]=getProperty(15);
			params[2]=getProperty(16);
			params[3]=getProperty(17);
			params[4]=getProperty(18);
			params[5]=getProperty(19);
		}
		if(hasAttribute(2)){
			initMotion();
			extraFlags |= 0x1000000;
		}
		if(hasFlag(1074266112)){
			updateState();
		}
	}

	/**
	 * A hit counts only while invincibleTime is 0 or less and stats[0] is positive. stats[0] may
	 * drop below zero. The flag set here is consumed by runStateMachine on a later tick.
	 */
	public final boolean takeHit(Entity hitter,int damage){
		if(invincibleTime<=0&&stats[0]>0){
			stats[0]-=damage;
			setFlag(1074790400);
			return true;
		}
		return false;
	}
	
	/**
	 * Type 1 runs the state machine, type 2 acts as a level exit, and other types do nothing. For
	 * attribute-1 entities, params[8] counts down by one per call and stops at 0.
	 */
	public final void updateState(){
		if(MainCanvas.currentState != 5){
			return;
		}
		if(hasAttribute(1)&&params[8]>0){
			params[8]--;
		}
		switch(entityType){
			case 1:
				runStateMachine();
				return;
			case 2:
				updateExit();
				break;
			default:
				break;
		}
	}
	
	/**
	 * Touching the hero at scene 3 or above wins the game: state 100, a 20-tick win counter and a
	 * reset save. Below scene 3 the next scene is entered and its number is saved. In both cases
	 * the exit then deactivates itself.
	 */
	public final void updateExit() {
		if (hitObj(MainCanvas.hero)) {
			if (MainCanvas.currentScene >= 3) {
				  // 游戏通关
				  MainCanvas.setGameState(100);
				  MainCanvas.winTicks = 20;
				  MainCanvas.resetSaveState();
				  MainCanvas.accessRecordStore(true);
			  } else {
				  // 进入下一关
				  MainCanvas.enterScene(MainCanvas.currentScene + 1);
			      MainCanvas.saveValue = MainCanvas.currentScene;
				  MainCanvas.accessRecordStore(true);
			  }
			setActive(false);
		}
	}

	/**
	 * When flag 1074266112 is set, it is cleared, and health, stats[15] and params 0, 1, 3, 4 and
	 * 5 are reloaded from properties. The starting state is 12 when params[9] is 2 or the type is
	 * 0, 1 or 4, and activate is called unless params[0] is 3. Otherwise each call is one tick:
	 * target choice, hit reaction, movement, hazard check, then the state switch.
	 */
	public final void runStateMachine() {
		if(hasFlag(1074266112)){
			clearFlag(1074266112);
			stats[0] = getProperty(16400);
			stats[15] = getProperty(16398);
			params[1] = getProperty(16401);
			params[4] = getProperty(16407);
			params[3] = getProperty(16402);
			params[0] = getProperty(16399);
			params[5] = getProperty(16403);
			
			if(params[9] == 2){
				setState(12);
			}else if(params[0] == 0 ||params[0] == 1||params[0] == 4){
				setState(12);
			}
			if(params[0] != 3){
				activate();
				return;
			}
		}else{
			chooseTarget();
			// A pending hit is handled once unless the entity is already dying. Health at or below
			// 0 leads to state 4 with action 16, except for type 3. Otherwise the entity goes to
			// state 3 unless it is already in state 3, 4, 7 or 10.
			if(hasFlag(1074790400)&&state!=4){
		        clearFlag(1074790400);
			if(stats[0]<=0){
				if(params[0]!=3){
				setState(4);
				setAction(16);
				}
			}else if(state!=4&&state!=7&&state!=10&&state!=3){
				setState(3);
			}
			}
			updateMovement();
			if(Entity.touchedHazard&&state!=4){
				setState(4);
				setAction(16);
			}
			Hero hero = MainCanvas.hero;
			// Only types 0, 1, 2 and 4 run the switch, and stateTicks advances only for them.
			// Where a case calls setState more than once, the last call wins.
			if((params[0]==0||params[0]==1||params[0]==2||params[0]==4)){
			switch(state){
			case 0:
		            if (canSeePlayer(params[3])) {
		            	if(!isTarget(hero))
		            	setTarget(hero);
		        		setState(2);
		        		setAction(12);
		            }
	            break;
			case 1:
	            // Action 18 plays to the end of its animation (flag 1140850688), then switches to
	            // action 5 without any range or sight checks.
	            if(action==18){
	            	if(hasFlag(1140850688)){
	            		setAction(5);
	            	}
	            	break;
	            }
	            // Inside the patrol range, seeing the hero within params[3] starts the attack.
	            // Walking continues only with no wall and ground ahead; otherwise the entity turns
	            // around. Outside the range it always turns back.
	            if(withinPatrolRange(params[1])){
	            	if(canSeePlayer(params[3])){
	            		if(!isTarget(hero))
	            		setTarget(hero);
	            		setState(2);
	            		if(params[0]==0||params[0]==2){
	            			setAction(12);
	            		}
	            		if(params[0]==4){
	            			setAction(12);
	            		}
	            	}
	            	// 前方无墙且有地面时继续走动，否则转身
	            	if(!Entity.hitWall&&Entity.groundAhead){
	            		break;
	            	}
	            	setAction(5);
	            	turnAround();
	            	break;
	            }
	            turnAround();
	            setAction(5);
	            break;
	            case 2:
	            	updateAttack(hero);
					if(hasFlag(1140850688)){
						if(params[0]==4){
							// When the attack animation ends, type 4 repeats action 12 with about
							// a 50 in 101 chance (randomRange(0,100) below 50). Otherwise, and for
							// all other types, it moves to state 6.
							if(randomRange(0, 100)<50){
								setAction(12);
								break;
							}
							setState(6);
							setAction(6);
							break;
						}
						setState(6);
						setAction(6);
					}
	            break;
	            case 3:
	            // At the end of the hurt animation, the pending-hit flag is cleared, so hits taken
	            // during the hurt state are dropped. Action 3 leads to state 10, anything else
	            // back to patrol, and being off the ground overrides both with state 7.
	            if(hasFlag(1140850688)){
	            	clearFlag(1074790400);
	            	if(action==3){
	            		setState(10);
	            		setAction(13);
	            	}else{
	            		setState(1);
	            		setAction(5);
	            	}
	            	if(!Entity.onGround){
	            		setState(7);
	            		setAction(10);
	            	}
	            }
	            break;
	            case 4:
	            if(hasFlag(1140850688)){
	            	setActive(false);
	            	setFlag(-2147483616);
	            }
	            break;
	            case 6:
	            // State 6 ends after more than params[5] ticks or on hitting an obstacle. Leaving
	            // the ground is checked last, so state 7 overrides both.
	            if(stateTicks>params[5]){
	            	setState(1);
	            	setAction(5);
	            }
	            if(Entity.hitObstacle){
	            	setState(1);
	            	setAction(5);
	            }
	            if(!Entity.onGround){
	            	setState(7);
	            	setAction(10);
	            }
	            break;
	            case 7:
	        	if(Entity.onGround){
	            	setState(10);
	            	setAction(13);
	            }
	            break;
	            case 9:
	            if(hasFlag(1140850688)){
	            	setState(1);
	            	setAction(5);
	            }
	            break;
	            case 10:
	            if(hasFlag(1140850688)){
	            	setState(9);
	            	setAction(14);
	            }
	            break;
	            case 12:
	            	// State 12 waits until the hero is seen within params[4]. Action 19 then
	            	// becomes 18, which state 1 plays out before walking.
	            	if(canSeePlayer(params[4])){
	            		setState(1);
	                	if(action==19){
	                		setAction(18);
	                		break;
	                	}
	                	setAction(5);
	                }
	            break;
	            default:
	            break;
				}
				stateTicks++;
			}
		}
	}

	/**
	 * Runs only on a hit frame of the current action, and the range check runs once per new frame,
	 * when lastFrame differs from frame. If the hero is within params[2], flag 1074003968 is set
	 * and the hero takes Entity.contactDamage; otherwise the flag is cleared. While the flag stays
	 * set, the enemy follows the hero on hit frames.
	 */
	public final void updateAttack(Hero hero) {
		AnimationSet as = MainCanvas.animations[animIndex];
			if (as.isHitFrame(action,frame)){
			if (lastFrame!=frame){
				if(inRange(hero,params[2])){
					setFlag(1074003968);
					hero.applyHit(1,Entity.contactDamage);
	        	}else{
	        		clearFlag(1074003968);
	        	}
			}
			if(hasFlag(1074003968)){
				followTarget(hero);
			}
		}
	}
	
	public final void chooseTarget() {
		Hero hero=MainCanvas.hero;
		// 根据与主角的左右位置选择左侧或右侧目标
		boolean setL = (posX+(bounds[2]+bounds[0]<<7))<(hero.posX+(hero.bounds[2]+hero.bounds[0]<<7));
		Entity oldT = setL?hero.leftTarget
				:hero.rightTarget;
		if(oldT!=null){
			// The current target is kept when it is as close as this enemy or closer, so equal
			// distances never swap targets.
			if (MainCanvas.approxDistance(hero.posX - oldT.posX,hero.posY - oldT.posY) <= MainCanvas.approxDistance(hero.posX - posX,hero.posY - posY)) return;
		}
		if(setL)hero.leftTarget=this;
		else hero.rightTarget=this;
	}
	
	public final void drawSprite(Graphics g){
		if(animIndex<0) return;
		AnimationSet as = MainCanvas.animations[animIndex];
		int x = (posX>>8) - MainCanvas.cameraX;
		int y = (posY >>8) - MainCanvas.cameraY;
		// The flag -2147483647 passed here is the same one canSeePlayer compares with the hero's
		// side.
		as.draw(g,action,frame,x,y,hasFlag(-2147483647));
	}
	
	public static final int randomRange(int min, int max) {
		// Both ends are inclusive: randomRange(0,100) gives one of 101 values from 0 to 100.
		return (Math.abs(random.nextInt()) % (max - min + 1)) + min;
	}
	
	/**
	 * The eye point is 30 pixels above the position. The hero must be strictly to the left when
	 * flag -2147483647 is set, and not to the left when it is clear. The vertical gap must be
	 * under 63, a clear line must reach either of two points on the hero, and the horizontal gap
	 * must be at most maxDistance.
	 */
	public final boolean canSeePlayer(int maxDistance) {
		if (maxDistance <= 0) {
			return false;
		}
		Entity hero=MainCanvas.hero;
		int selfX = posX >> 8;
		int selfY = posY >> 8;
		int heroX = hero.posX >> 8;
		int heroY = hero.posY >> 8;
		selfY -= 30;

		if ((selfX > heroX) != hasFlag(-2147483647)) {
			return false;
		}

		if (Math.abs(heroY - selfY) >= 63) {
			return false;
		}

		if (!Entity.lineClear(selfX, selfY, heroX,
				heroY + hero.getProperty(3))
				&& !Entity.lineClear(selfX, selfY, heroX,
						heroY + hero.getProperty(1))) {
			return false;
		}

		if (Math.abs(selfX - heroX) <= maxDistance) {
			return true;
		}

		return false;
	}

	public final boolean withinPatrolRange(int range) {
		// With originX 0 and range 40, moving right at 30 pixels gives true and at 40 gives false.
		// A velocityX of 0 always gives false, which makes patrol turn around.
		return (velocityX > 0 && posX < originX + (range << 8)) || (velocityX < 0 && posX > originX - (range << 8));
	}
}
