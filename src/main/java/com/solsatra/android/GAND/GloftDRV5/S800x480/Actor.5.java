package com.solsatra.android.GAND.GloftDRV5.S800x480;

final class Actor implements GameConstants
{
	static boolean isBlocked;
	private static int ammoCount;
	private static int animSpeedOffset;
	private static int animRate;
	static Actor player;
	static Sprite headSprite = null;
	public static boolean anchorReached = false;
	// shared scratch buffer: which of the four exits of the current node are closed
	private static boolean[] blockedSides = new boolean[4];
	int carType;
	int state;
	int frameIndex;
	int accelRate;
	int acceleration;
	int steering;
	int lateralOffset;
	int prevLateralOffset;
	boolean active;
	boolean blocked;
	boolean active2;
	boolean facingLeft;
	private int jumpTimer;
	private int airTime;
	int heading;
	int moveMode;
	int speed;
	private int chargeTime;
	private int dodgeTimer;
	private int lastMappedX;
	int ammo;
	int facing;
	private int cachedLane;
	private int deathTimer;
	int localX;
	int currentLane;
	int routeDistance;
	int entityY;
	short[] segmentLengths;
	int lane2;
	boolean flipped;
	boolean hasBoostRight;
	int direction;
	int horizDisplay;
	int distanceToTarget;
	int distanceA;
	private int hitDamage;
	private int comboLevel;
	int boundsMax;
	int exitIndex;
	int lastTargetTile;
	private int idleTimer;
	private int patrolTimer;
	private int rollTimer;
	private int landTimer;
	int[] frameOffsets;
	private boolean hasInput;
	int fallVelocity;
	private boolean boundaryReached;
	private boolean exitChosen;
	int mode2;
	int circuitId;
	int penaltyTimer;
	int finishTime;
	public int activeFlag;
	private boolean pendingTurn;
	private boolean boostLock;
	private boolean blockedFlag;
	private boolean flagSeen;
	private boolean flipFlag;
	int segment;
	int ownerX;
	int facing2;
	int direction2;
	int counter = 0;
	int loopCount = 0;
	int blockTimer = 0;
	private int animTable = Animations.hammerAnim;
	boolean hitWall = false;
	private int routeStep = 0;
	private int bounceTimer = 0;
	int mode;

	/**
	 * Moves the actor along its segment by amount scaled with the sine of the track angle.
	 * Position is localX whole tiles plus direction sub-units, and tiles -10 to tileCounts + 10
	 * are in range. It then resolves walls, node changes and exits to neighbouring segments.
	 */
	final void moveAlongTrack(int amount) {
		if (Game.activeIndex < 0) {
			int delta;
			if (localX >= 0 && localX < Game.tileCounts[segment] && Game.activeIndex < 0) {
				delta = Game.fixedToInt(Game.sinTable(-distanceToTarget + Game.tileCurves[Game.tileOffsets[segment] + localX]) * amount);
			} else {
				delta = Game.fixedToInt(Game.sinTable(-distanceToTarget) * amount);
			}

			// A step that would go below zero is refused once localX is -9 or less, the start of
			// the rear overhang.
			if (direction + delta >= 0 || localX - 1 >= -10) {
				direction += delta;
				if (mode == 0) {
					Game.addScore(6, Game.fixedAbs(delta));
				}

				// 2048 sub-units make one track tile
				while (direction >= 2048) {
					if (mode == 0 && localX >= 0 && localX < Game.tileCounts[segment]) {
						if (Game.activeIndex < 0) {
							Game.curveOffset += Game.tileCurves[Game.tileOffsets[segment] + localX];
						}

						Game.slopeOffset += Game.tileSlopes[Game.tileOffsets[segment] + localX];
					}

					direction -= 2048;
					++ localX;
				}

				while (direction < 0) {
					// Backing past tile -10 returns at once, skipping all the boundary handling
					// below.
					if (localX - 1 < -10) {
						return;
					}

					direction += 2048;
					-- localX;
					if (mode == 0 && localX >= 0 && localX < Game.tileCounts[segment]) {
						if (Game.activeIndex < 0) {
							Game.curveOffset -= Game.tileCurves[Game.tileOffsets[segment] + localX];
						}

						Game.slopeOffset -= Game.tileSlopes[Game.tileOffsets[segment] + localX];
					}
				}

				hitWall = false;
				int exit = getExitIndex(direction2, segment);
				// The exit side is counted from the far end of the node once past tile 0. For
				// example, exit 3 beyond the end gives (2 + 3) % 4 = 1.
				int side = ((localX < 0 ? 0 : 2) + exit) % 4;
				int angle;
				if (mode == 0) {
					if (Game.activeIndex >= 0) {
						--side;
						angle = side * -512;
					} else {
						angle = Game.viewAngle;
					}
				} else
				{
					// Each facing maps to the centre of a 512-wide window: 0 gives 512, 1 gives 0,
					// 2 gives -512 and 3 gives -1024. The range tests below pick the side from
					// these windows.
					angle = 512 - (facing2 << 9);
				}

				boolean[] sides = Actor.blockedSides;
				for (int s = 0; s < 4; ++ s) {
					sides[s] = false;
					if (Game.isExitBlocked(direction2, s)) {
						sides[s] = true;
					}
				}

				int leftSide = (facing2 + 3) % 4;
				int rightSide = (facing2 + 1) % 4;
				// Moving forward into the last overhang tile toward a side with no neighbour (255)
				// or a closed exit. The actor is then clamped, slid onto a free left or right
				// exit, or stopped against the wall.
				if (speed >= 0 && localX > Game.tileCounts[segment] + 10 - 1 && ((Game.circuitNeighbors[direction2][0] == 255 || sides[0]) && angle > 256 && angle <= 768
						|| (Game.circuitNeighbors[direction2][1] == 255 || sides[1]) && angle > -256 && angle <= 256
						|| (Game.circuitNeighbors[direction2][2] == 255 || sides[2]) && angle > -768 && angle <= -256
						|| (Game.circuitNeighbors[direction2][3] == 255 || sides[3]) && (angle > -1280 && angle <= -768 || angle > 768 && angle <= 1280))) {
					if (localX > Game.tileCounts[segment] + 10) {
						direction = 1536;
						// This sets localX to exactly tileCounts[segment] + 10, the furthest
						// allowed tile.
						localX -= localX - (Game.tileCounts[segment] + 10);
						currentLane = localX;
						if (mode == 0 && Game.circuitNeighbors[direction2][leftSide] != 255 && !sides[leftSide] && Game.angle > 60 && Game.angle < 270) {
							distanceA += 270;
							boundsMax += 270;
							Game.angle += 270;
						} else if (mode == 0 && Game.circuitNeighbors[direction2][rightSide] != 255 && !sides[rightSide] && Game.angle < -60 && Game.angle > -270) {
							distanceA -= 270;
							boundsMax -= 270;
							Game.angle -= 270;
						} else {
							hitWall = true;
							speed = 0;
						}
					} else if (direction > 1536) {
						direction = 1536;
						if (exitChosen && mode != 0) {
							-- localX;
							currentLane = localX;
						}

						if (mode == 0 && Game.circuitNeighbors[direction2][leftSide] != 255 && !sides[leftSide] && Game.angle > 60 && Game.angle < 270) {
							distanceA += 270;
							boundsMax += 270;
							Game.angle += 270;
						} else if (mode == 0 && Game.circuitNeighbors[direction2][rightSide] != 255 && !sides[rightSide] && Game.angle < -60 && Game.angle > -270) {
							distanceA -= 270;
							boundsMax -= 270;
							Game.angle -= 270;
						} else {
							hitWall = true;
							speed = 0;
						}
					}
				}

				if (speed < 0 && (localX < -10 || localX == Game.tileCounts[segment] + 10 - 1 || localX == Game.tileCounts[segment] + 10 - 2) && (angle > 256
						&& angle <= 768 && (Game.circuitNeighbors[Game.currentNode][2] == 255 || sides[2])
						|| angle > -256 && angle <= 256 && (Game.circuitNeighbors[Game.currentNode][3] == 255 || sides[3])
						|| angle > -768 && angle <= -256 && (Game.circuitNeighbors[Game.currentNode][0] == 255 || sides[0])
						|| (angle > -1280 && angle <= -768 || angle > 768 && angle <= 1280) && (Game.circuitNeighbors[Game.currentNode][1] == 255 || sides[1]))) {
					if (localX < -11) {
						// This sets localX to -11.
						localX -= localX + 11;
						currentLane = localX;
						direction = 512;
						speed = 0;
					} else if (localX == Game.tileCounts[segment] + 10 - 2) {
						++ localX;
						currentLane = localX;
						direction = 512;
						speed = 0;
					} else if (direction < 512) {
						direction = 512;
						speed = 0;
					}
				}

				if (mode == 0 && Game.activeIndex < 0) {
					if (boundaryReached && currentLane != localX && localX >= -6 && localX < Game.tileCounts[segment] + 6) {
						boundaryReached = false;
					}

					// Runs as the actor reaches the middle tile of its segment while localX
					// differs from currentLane.
					if (currentLane != localX && localX == Game.tileCounts[segment] >> 1) {
						Game.updatePathing();
					}

					if (localX >= 0 && localX < Game.tileCounts[segment]) {
						if (localX > 0 && Game.pendingNodeSwitch) {
							byte node;
							if (facingLeft) {
								node = Game.edgeIndexB[segment];
							} else {
								node = Game.edgeIndexA[segment];
							}

							if (Game.currentNode != node) {
								Game.clearSlots();
								Game.drawCell(node, true);
								// Angles tracked against the old node are rebased by the curve
								// accumulated so far. curveOffset must be zeroed only after all of
								// them are adjusted.
								Game.emitterTrack = Game.normalizeAngle2(Game.emitterTrack - Game.curveOffset);
								Game.loadStep = Game.normalizeAngle2(Game.loadStep - Game.curveOffset);
								distanceA = Game.normalizeAngle2(distanceA - Game.curveOffset);
								boundsMax = Game.normalizeAngle2(boundsMax - Game.curveOffset);
								Game.curveOffset = 0;
								Game.cameraLocked = false;
								Game.pendingNodeSwitch = false;
							}
						}
					} else {
						int endTile = Game.tileCounts[segment] + 10;
						if (!Game.cameraLocked) {
							if (Game.angle > 256) {
								distanceA -= 512;
								boundsMax -= 512;
								Game.emitterTrack -= 512;
								// Shift binds looser than minus, so this is (localX - base) * 2048
								// + direction: the distance past the end in sub-units. With localX
								// one past endTile and direction 300 it is 2348. It is swapped
								// into entityY while the old lateral offset becomes the
								// along-track position.
								int overflow = (localX - (localX < 0 ? -10 : endTile) << 11) + direction;
								int carry = -this.entityY;
								localX = (localX < 0 ? -10 : endTile) + carry / 2048;
								// Java remainder keeps the sign of carry, so a negative carry
								// leaves direction negative; the loop below moves it back into
								// 0..2047 by borrowing tiles.
								direction = carry % 2048;

								while (direction < 0) {
									direction += 2048;
									-- localX;
								}

								currentLane = localX;
								this.entityY = overflow;
								Game.cameraLocked = true;
								boundaryReached = true;
								onSegmentChanged();
								Game.comboCount &= ~0x800;
								Game.blockMask = 0;
							} else if (Game.angle < -256) {
								distanceA += 512;
								boundsMax += 512;
								Game.emitterTrack += 512;
								int overflow = -((localX - (localX < 0 ? -10 : endTile) << 11) + direction);
								int carry = this.entityY;
								localX = (localX < 0 ? -10 : endTile) + carry / 2048;
								direction = carry % 2048;

								while (direction < 0) {
									direction += 2048;
									-- localX;
								}

								currentLane = localX;
								this.entityY = overflow;
								Game.cameraLocked = true;
								boundaryReached = true;
								onSegmentChanged();
								Game.comboCount &= ~0x800;
								Game.blockMask = 0;
							}
						}

						int exitSide;
						if (localX > Game.tileCounts[segment] + 11) {
							localX = -8;
							currentLane = -9;
							exitSide = 0;
						} else if (localX <= -11) {
							if (Game.viewAngle > 256 && Game.viewAngle <= 768) {
								exitSide = 2;
								facingLeft = true;
							} else if (Game.viewAngle > -256 && Game.viewAngle <= 256) {
								exitSide = 3;
								facingLeft = false;
							} else if (Game.viewAngle > -768 && Game.viewAngle <= -256) {
								facingLeft = false;
								exitSide = 0;
							} else if (Game.viewAngle > -1280 && Game.viewAngle <= -768 || Game.viewAngle > 768 && Game.viewAngle <= 1280) {
								facingLeft = true;
								exitSide = 1;
							} else {
								exitSide = 0;
							}

							if (Game.circuitNeighbors[Game.currentNode][exitSide] != 255) {
								facing2 = (exitSide + 2) % 4;
								int nextSegment = Game.circuitNeighbors[Game.currentNode][exitSide];
								if (nextSegment != segment) {
									segment = nextSegment;
									boundaryReached = true;
									onSegmentChanged();
									if (localX < 0) {
										// Rebases onto the new segment, where the two ends are
										// count + 20 tiles apart because of the 10-tile overhang
										// on each side. With localX -11 and a count of 50 this
										// gives 59.
										localX = Game.tileCounts[segment] + 20 + localX;
										if (speed > 0) {
											currentLane = localX - 1;
										} else {
											currentLane = localX + 1;
										}
									}

									Game.clearSlots();
									Game.drawCell(Game.currentNode, false);
								}
							}
						} else {
							exitSide = 0;
						}

						if (localX < 0) {
							if (speed < 0) {
								byte node;
								if (facingLeft) {
									node = Game.edgeIndexA[segment];
								} else {
									node = Game.edgeIndexB[segment];
								}

								if (node != Game.currentNode) {
									Game.cellCount = 0;
									Game.clearSlots();
									Game.drawCell(node, false);
								}
							}

							if (Game.viewAngle > 256 && Game.viewAngle <= 768) {
								facingLeft = true;
								exitSide = 0;
							} else if (Game.viewAngle > -256 && Game.viewAngle <= 256) {
								facingLeft = false;
								exitSide = 1;
							} else if (Game.viewAngle > -768 && Game.viewAngle <= -256) {
								exitSide = 2;
								facingLeft = false;
							} else if (Game.viewAngle > -1280 && Game.viewAngle <= -768 || Game.viewAngle > 768 && Game.viewAngle <= 1280) {
								exitSide = 3;
								facingLeft = true;
							}

							if (Game.circuitNeighbors[Game.currentNode][exitSide] != 255) {
								Game.pendingNodeSwitch = true;
								facing2 = exitSide;
								int nextSegment = Game.circuitNeighbors[Game.currentNode][exitSide];
								if (nextSegment != segment) {
									segment = nextSegment;
									boundaryReached = true;
									onSegmentChanged();
									if (facingLeft != Game.flagTable2[segment]) {
										flipDirection();
									}

									Game.buildCumulative(segment);
									Game.clearSlots();
									Game.drawCell(Game.currentNode, false);
								}
							}
						}
					}
				}

				int endTile = Game.tileCounts[segment] + 10;
				if (localX >= Game.tileCounts[segment] && exitChosen) {
					int switched;
					if (localX > endTile && airTime == facing2) {
						// Keeps only the fraction within the tile. The whole tiles are recomputed
						// from entityY below.
						direction %= 2048;
						if (airTime != Game.player.facing2 && airTime != (Game.player.facing2 + 2) % 4) {
							this.entityY = -this.entityY;
						}
						switched = 1;
					} else {
						switched = 0;
					}

					if (airTime == (facing2 + 3) % 4 && (this.entityY < -2048 && facing2 == Game.player.facing2 || this.entityY > 2048 && facing2 != Game.player.facing2)) {
						distanceA -= 512;
						boundsMax -= 512;
						int overflow = (localX - endTile << 11) + direction;
						int carry = -this.entityY;
						localX = carry / 2048 + endTile;
						direction = Game.fixedAbs(carry % 2048);
						this.entityY = overflow;
						if (airTime == (Game.player.facing2 + 2) % 4) {
							this.entityY = -this.entityY;
						}

						switched = 1;
					}

					if (airTime == (facing2 + 1) % 4 && (this.entityY > 2048 && facing2 == Game.player.facing2 || this.entityY < -2048 && facing2 != Game.player.facing2)) {
						distanceA += 512;
						boundsMax += 512;
						int overflow = -((localX - endTile << 11) + direction);
						int carry = this.entityY;
						localX = endTile + carry / 2048;
						direction = Game.fixedAbs(carry % 2048);
						this.entityY = overflow;
						if (airTime == (Game.player.facing2 + 2) % 4) {
							this.entityY = -this.entityY;
						}

						switched = 1;
					}

					if (switched != 0 && Game.circuitNeighbors[direction2][airTime] != 255) {
						facing2 = airTime;
						if (facing2 != 1 && facing2 != 2) {
							facingLeft = true;
						} else {
							facingLeft = false;
						}

						segment = Game.circuitNeighbors[direction2][airTime];
						exitChosen = false;
						if (mode != 1) {
							setTargetAngle(facing2);
						}

						localX = -9;
						currentLane = localX - 1;
					}
				} else if (localX == 0) {
					direction2 = facingLeft ? (int) Game.edgeIndexB[segment] : (int) Game.edgeIndexA[segment];
				}

				if (facingLeft) {
					horizDisplay = Game.mirrorAngle(direction);
					exitIndex = Game.reverseIndex(segment, localX);
					lastMappedX = Game.mirrorAngle(dodgeTimer);
					lastTargetTile = Game.reverseIndex(segment, currentLane);
				} else {
					horizDisplay = direction;
					exitIndex = localX;
					lastMappedX = dodgeTimer;
					lastTargetTile = currentLane;
				}

				if (frameOffsets != null && frameOffsets.length > 0) {
					// The route index advances only one step, and only when the actor has entered
					// the next listed segment.
					if (segment != frameOffsets[ownerX] && ownerX < frameOffsets.length - 1 && segment == frameOffsets[ownerX + 1]) {
						++ ownerX;
					}

					for (int n = ownerX; n < frameOffsets.length; ++ n) {
						int seg = frameOffsets[n];
						if (n == ownerX) {
							// Distance left to the end of the route. For example, 40 tiles with
							// the actor at tile 15 gives 35. A following segment of 30 tiles adds
							// 30 + 20, giving 85.
							routeDistance = Game.tileCounts[seg] + 10 - localX;
						} else {
							int prev = routeDistance;
							routeDistance = Game.tileCounts[seg] + 20 + prev;
						}
					}
				}
			}
		}
	}

	/**
	 * Halves the gap between entityY and rollTimer on each call. For example, 0 toward 1000 gives
	 * 500, then 750. Returns true only when the actor stops on the target tile facing flipFlag.
	 * idleTimer is the target segment and patrolTimer the target tile.
	 */
	public final boolean checkRouteEnd() {
		boolean flag = true;
		if (entityY != rollTimer)
		{
			entityY += (rollTimer - entityY) >> 1;
		}
		if (segment == idleTimer)
		{
			if (localX == patrolTimer)
			{
				entityY = rollTimer;
				direction = landTimer;
				if (facingLeft == flipFlag && Game.activeIndex < 0)
				{
					ammo = 0;
					speed = 0;
					return flag;
				}
				if (Game.activeIndex < 0)
				{
					Game.flagSeen = true;
					Game.routeFinished = true;
					// From here on the target tile is measured from the other end of the segment.
					patrolTimer = Game.reverseIndex(idleTimer, patrolTimer);
				}
			} else
			if (localX > patrolTimer && Game.activeIndex < 0)
			{
				// The actor cannot pass the target tile on the target segment.
				localX = patrolTimer;
			}
		} else
		if (localX == Game.tileCounts[segment] + 10 - 1)
		{
			int exit = getExitIndex(this.direction2, idleTimer);
			if (exit == (facing2 + 3) % 4)
			{
				// 257 is just over the 256 threshold that moveAlongTrack tests on Game.angle. This
				// triggers the sideways hand-over at the end of the segment.
				Game.angle = 257;
			} else
			if (exit == (facing2 + 1) % 4)
			{
				Game.angle = -257;
			}
		}
		flag = false;
		return flag;
	}

	final void useFirstFrameSet() {
		frameIndex = Game.firstFrameSet[Game.levelIndex];
	}

	final void useSecondFrameSet() {
		frameIndex = Game.secondFrameSet[Game.levelIndex];
	}

	/**
	 * Checkpoints must be hit in order, each by segment and tile. After the last one, counter
	 * wraps to 0 and loopCount rises, but only for levels with more than one lap.
	 */
	final void advanceSequence() {
		if (!Game.debugMode2) {
			int length = Game.checkpointSegments[Game.levelIndex].length;
			if (Game.player.counter < length) {
				// An actor that completed all checkpoints while the player has not is switched to
				// moveMode 1. ammo is set to 100, or to 0 when speed is under 300.
				if (counter >= length) {
					if (Game.gameState2 != 9 && Game.gameState2 != 18) {
						moveMode = 1;
						ammo = 100;
						finishTime = 0;
						if (speed < 300) {
							ammo = 0;
						}
					}
				} else if (segment == Game.checkpointSegments[Game.levelIndex][counter] && exitIndex == Game.checkpointTiles[Game.levelIndex][counter]) {
					++ counter;
					if (counter >= Game.checkpointTiles[Game.levelIndex].length && loopCount < Game.levelCounts[Game.levelIndex]) {
						if (Game.levelCounts[Game.levelIndex] > 1) {
							counter = 0;
							++ loopCount;
							if (Game.gameState2 == 8) {
								++ Game.nodeCount2;
								if (Game.nodeCount2 == Game.curSegment + 1) {
									if (!Game.debugMode2) {
										active2 = false;
										-- Game.curSegment;
										Game.nodeCount2 = 0;
									}
								}
							}
						}
					}
				}
			}

		}
	}

	final void takeDamage(int kind, int value) {
		// kind is not passed on; 0 is always sent instead.
		applyDamage(0, value, true);
	}

	/**
	 * A negative segment only resets counter and stores the segment. Otherwise the actor starts
	 * half a tile in (offset + 1024 of 2048), with grid row slot setting entityY. segmentLengths
	 * must already hold at least two entries.
	 */
	final void placeOnTrack(int segment, int exitIndex, int slot, int offset) {
		counter = 0;
		this.segment = segment;
		if (segment >= 0) {
			int start = offset + 1024;
			this.exitIndex = exitIndex;
			horizDisplay = start;
			if (facingLeft) {
				direction = start;
				// Facing left, the tile index is counted from the other end of the segment.
				localX = Game.reverseIndex(this.segment, exitIndex);
			} else {
				localX = exitIndex;
				direction = start;
			}
			fallVelocity = 0;
			currentLane = localX;
			dodgeTimer = direction;
			bounceTimer = 0;
			if (Game.gameState2 == 4) {
				state = 6;
			} else if (Game.gameState2 == 9) {
				state = 10;
			} else if (Game.gameState2 == 16) {
				state = 11;
			} else if (Game.gameState2 == 18) {
				if (flipped) {
					state = 10;
				} else if (hasBoostRight) {
					state = 11;
				}
			} else {
				if (bounceTimer != 0 && bounceTimer != 1) {
					state = 5;
				} else {
					state = 0;
				}
			}
			entityY = Game.gridStart + Game.gridSpacing * slot;
			active2 = true;
			speed = 0;
			ammo = 0;
			mode2 = 0;
			useFirstFrameSet();
			segmentLengths[1] = 100;
			animTable = Animations.hammerAnim;
		}
	}

	/**
	 * Resets all per-run state for grid slot slot. Facing is set before exitIndex so that the
	 * reversed tile lookup below uses the new facingLeft.
	 */
	final void resetOnTrack(int segment, int exitIndex, int horizDisplay, int slot, int facingDir) {
		flagSeen = false;
		entityY = Game.gridStart + Game.gridSpacing * slot;
		circuitId = slot;
		lane2 = entityY;
		this.segment = segment;
		if (mode != 1) {
			loopCount = 1;
		}
		setFacing(facingDir);
		boundaryReached = false;
		this.exitIndex = exitIndex;
		this.horizDisplay = horizDisplay;
		lastMappedX = this.horizDisplay;
		lastTargetTile = this.exitIndex;
		if (facingLeft) {
			localX = Game.reverseIndex(this.segment, this.exitIndex);
			direction = this.horizDisplay;
		} else {
			localX = exitIndex;
			direction = this.horizDisplay;
		}
		dodgeTimer = direction;
		currentLane = localX;
		hasInput = false;
		chargeTime = 0;
		distanceToTarget = 0;
		distanceA = 0;
		boundsMax = 0;
		fallVelocity = 0;
		hitDamage = 0;
		speed = 0;
		cachedLane = 0;
		moveMode = 2;
		ammo = 0;
		active = false;
		penaltyTimer = 0;
		blocked = false;
		facing = 0;
		deathTimer = facing;
		if (mode == 0) {
			animSpeedOffset = 0;
			animRate = GameConstants.BASE_ANIM_RATE;
			mode2 = 0;
			active2 = true;
		} else
		if (mode == 2) {
			acceleration = Game.toFixed(35);
			accelRate = SoundEffects.scaleUp(80);
		}
		state = -1;
		comboLevel = 0;
		exitChosen = false;
		routeStep = 0;
		boostLock = false;
		blockedFlag = false;
		jumpTimer = 0;
		resetAnimation();
		ammoCount = -999;
		blockTimer = 0;
	}

	/**
	 * Sets the target for checkRouteEnd. The starting speed equals the given ammo value.
	 */
	public final void setRoute(int idleTimer, int patrolTimer, int rollTimer, int landTimer, boolean flipFlag, int ammo) {
		activeFlag = 1;
		this.idleTimer = idleTimer;
		this.patrolTimer = patrolTimer;
		this.rollTimer = rollTimer;
		this.landTimer = landTimer;
		this.flipFlag = flipFlag;
		this.ammo = ammo;
		speed = ammo;
		moveMode = 2;
	}

}
