/**
 * Moves one player around the pitch and picks its sprite frame. steer reads the ball's position,
 * speed, heading, height and carrier and decides on a direction. tick then counts down the timers,
 * moves the player along facing, clamps it to the field and calls updateFrame, which rebuilds
 * frame and flipped from the current fields. Role 0 takes its own branch in all three: steer
 * writes facing, state and timer directly and can start states 5 to 10 (saves), while other roles
 * only set targetAngle and tick turns facing toward it in 45-degree steps. For mirrored players
 * steer reflects ball y as fieldHeight - y and headings as 3600 - angle, reasons as if unmirrored,
 * then reflects the result back.
 */
public class SoccerPlayer {
    /**
     * Set only by the constructor; it selects the reflected reasoning in steer, the starting
     * heading in reset and the frame group in updateFrame.
     */
    private boolean mirrored;
    /**
     * Milliseconds spent turning; every 140 - speed ms of it is worth one 45-degree step, and the
     * leftover is kept between calls.
     */
    public int turnTimer = 0;
    /**
     * Role 0 cycles it through 0..499 while moving and counts it past 1000 during a save, after
     * which it becomes -2000 as a lockout. Other roles cycle it modulo 1000 - 4 * speed while
     * walking and zero it while turning.
     */
    public int timer = 0;
    public int stunTimer = 0;
    public int dashTimer = 0;
    public int diveTimer = 0;
    /**
     * Set to 800 when a dash runs past zero and counted down in tick.
     */
    private int recoverTimer = 0;
    /**
     * Position in field units, kept inside the field by clampPosition; getColumn and getRow divide
     * it into cells of 15.
     */
    public int posX = 0;
    public int posY = 0;
    public int frame = 0;
    public boolean flipped = false;
    /**
     * Heading in tenths of a degree: 0 moves toward larger x, and 900 moves toward smaller y
     * because tick subtracts the sine term from posY.
     */
    public int facing = 0;
    public int targetAngle = 0;
    /**
     * Starts at 1000 in the full constructor. Below 1, steer and tick return at once and
     * updateFrame shows frame 42 for roles other than 0; below 0, clampPosition keeps the player
     * further from the edges.
     */
    public int energy = 0;
    public int skill = 0;
    /**
     * Lowers the turn interval 140 - speed and the walk cycle 1000 - 4 * speed. The possibly
     * boosted value must stay below 140, or tick divides by zero or by a negative number.
     */
    public int speed = 0;
    public int power = 0;
    /**
     * Shared by every player; must be set before steer, reset or clampPosition, and fieldHeight
     * must be at least 3 for the kick formulas.
     */
    public static int fieldWidth;
    public static int fieldHeight;
    /**
     * 0 selects the separate branch in steer, tick and updateFrame; steer gives roles 1, 2 and 3
     * different targets.
     */
    public int role = 0;
    /**
     * Read and written only in the role 0 branches: 1 while steering normally, 5 to 10 during a
     * save; any value below 5 lets steer pick a new heading.
     */
    public int state = 0;
    /**
     * Milliseconds left. While boostTimer is positive, the movement in tick for roles other than 0
     * uses speed * 4 / 3, e.g. 60 becomes 80.
     */
    public int boostTimer;
    public int powerTimer;
    public int shieldTimer;
    /**
     * steer keeps the current targetAngle until this reaches 300 ms; tick zeroes it on every
     * turning step.
     */
    private int idleTime = 0;

    /**
     * Leaves energy at 0, so steer and tick do nothing until the fields are set.
     */
    public SoccerPlayer() {
    }

    public SoccerPlayer(final boolean mirrored, final int skill, final int speed, final int power, final int role) {
        this.mirrored = mirrored;
        this.skill = skill;
        this.speed = speed;
        this.power = power;
        this.energy = 1000;
        this.role = role;
    }

    /**
     * Uses the current posX, so position must be placed first. Mirrored players face 450 on the
     * left half and 1350 otherwise; others face 2700.
     */
    public void reset() {
        this.stunTimer = 0;
        this.diveTimer = 0;
        this.dashTimer = 0;
        if (this.posX < fieldWidth >> 1 && this.mirrored) {
            this.facing = 450;
            this.targetAngle = 450;
        } else if (this.mirrored) {
            this.facing = 1350;
            this.targetAngle = 1350;
        } else {
            this.facing = 2700;
            this.targetAngle = 2700;
        }
        this.timer = 0;
        this.state = 0;
        // Called before the boost, shield and power timers are cleared; updateFrame reads none
        // of them.
        this.updateFrame();
        this.boostTimer = 0;
        this.shieldTimer = 0;
        this.powerTimer = 0;
    }

    /**
     * Sets frame to a frame index and flipped to whether that frame is drawn reflected; the index
     * is rebuilt from scratch on every call.
     */
    public void updateFrame() {
        // Role 0 first builds a raw index of group * 6 + pose, where poses 3 to 5 are reflected
        // copies of 0 to 2.
        this.flipped = false;
        if (this.role == 0) {
            this.frame = 0;
            if (this.state == 1 && this.timer > 250) {
                this.frame += 3;
            } else if (this.state == 7 || this.state == 9) {
                if (this.timer < 666) {
                    this.frame += 2;
                } else {
                    ++this.frame;
                }
            } else if (this.state == 5 && this.timer < 666) {
                this.frame += 5;
            } else if (this.state == 5) {
                this.frame += 4;
            } else if (this.state == 8) {
                if (this.timer < 333) {
                    this.frame += 2;
                } else {
                    ++this.frame;
                }
            } else if ((this.state == 6 || this.state == 10) && this.timer < 333) {
                this.frame += 5;
            } else if (this.state == 6 || this.state == 10) {
                this.frame += 4;
            }
            if (this.frame > 2) {
                this.flipped = true;
            }
            // Mirrored players use group 0; the others use group 1, 2 or 3 for level % 3 equal to
            // 0, 1 or 2.
            if (!this.mirrored) {
                this.frame += 6;
                if (StreetSoccerII.currentLevel % 3 == 1) {
                    this.frame += 6;
                }
                if (StreetSoccerII.currentLevel % 3 == 2) {
                    this.frame += 12;
                }
            }
            // Each step removes the 3 reflected slots of one group, giving group * 3 + pose % 3;
            // e.g. pose 5 in group 2 is 17, then 14, 11 and 8.
            if (this.frame > 20) {
                this.frame -= 3;
            }
            if (this.frame > 14) {
                this.frame -= 3;
            }
            if (this.frame > 8) {
                this.frame -= 3;
            }
            if (this.frame > 2) {
                this.frame -= 3;
            }
        } else {
            // Eight heading sectors of 5 frames each: sector * 5 gives 0 to 35, then an offset
            // picks stun, dash or a walk phase.
            this.frame = this.facing % 3600 / 450 * 5;
            if (this.energy < 1) {
                this.frame = 42;
                this.frame = 42;
            } else if (this.stunTimer > 0) {
                ++this.frame;
            } else if (this.dashTimer > 0) {
                this.frame += 4;
            } else if (this.diveTimer > 0) {
                // Dive (and zero energy) use 42, or 47 when facing points to the larger-x side;
                // both are over 29, so below they become 27 and 32 unflipped.
                this.frame = 42;
                if (this.facing < 900 || this.facing > 2700) {
                    this.frame += 5;
                }
            } else if (this.timer < (1000 - 4 * this.speed) / 2 && this.timer > (1000 - 4 * this.speed) / 4) {
                this.frame += 2;
            } else if (this.timer > 3 * (1000 - 4 * this.speed) / 4) {
                this.frame += 3;
            }
            // Sectors 3, 4 and 5 reuse the frames of other sectors reflected (15..19 to 5..9,
            // 20..24 to 0..4, 25..29 to 20..24); 30 and above shift down 15 and stay unflipped.
            if (this.frame > 14) {
                this.flipped = true;
                if (this.frame < 20) {
                    this.frame -= 10;
                } else if (this.frame < 25) {
                    this.frame -= 20;
                } else if (this.frame < 30) {
                    this.frame -= 5;
                } else {
                    this.frame -= 15;
                    this.flipped = false;
                }
            }
        }
        // Reverses the position inside the group of 3 or 5 for the reflected frame, e.g. role 1
        // frame 5 becomes 9 and 6 becomes 8; the middle frame stays put.
        if (this.flipped) {
            if (this.role == 0) {
                final int n = 3 - this.frame % 3 - 1;
                this.frame = this.frame / 3 * 3 + n;
            } else {
                final int n2 = 5 - this.frame % 5 - 1;
                this.frame = this.frame / 5 * 5 + n2;
            }
        }
    }

    public int getColumn() {
        // Cell column of 15 units, e.g. posX 47 gives 3.
        return this.posX / 15;
    }

    public int getRow() {
        return this.posY / 15;
    }

    /**
     * Role 0 sets facing, state and timer itself and returns; other roles choose a target point
     * and pass a heading to setTargetAngle. A carrierIndex above 3 for mirrored players, or below
     * 4 otherwise, selects the carried-ball branches.
     */
    public void steer(final int timeMs, final int ballX, int ballY, int ballSpeed, int ballAngle, final int ballHeight, final boolean ballLoose, final int carrierIndex, final int player1Energy, final int player3Energy) {
        if (this.energy < 1) {
            return;
        }
        int targetX = fieldWidth >> 1;
        int targetY = fieldHeight >> 1;
        if (this.role == 0) {
            // Counts a negative lockout toward zero by timeMs without passing it; a save can only
            // start again once timer is at least 0.
            if (this.timer < 0) {
                this.timer += Math.min(-this.timer, timeMs);
            }
            int currentY = this.posY;
            if (this.mirrored) {
                ballY = fieldHeight - ballY;
                ballAngle = 3600 - ballAngle;
                currentY = fieldHeight - this.posY;
            }
            int aimX;
            int aimY;
            // Three zones by ball depth: past half the field, stand at the centre at y 200; past
            // an eighth, stay at fieldHeight / 20 and follow ball x within 500 of the centre;
            // closer, follow the ball within 2000 of the centre, or 3000 when the ball is loose
            // and within 500 in x.
            if (ballY > fieldHeight >> 1) {
                aimX = fieldWidth >> 1;
                aimY = 200;
            } else if (ballY > fieldHeight >> 3) {
                aimY = fieldHeight / 20;
                final int candidateX = ballX;
                // E.g. fieldWidth 6000 and ballX 4200 give min(3500, max(2500, 4200)) = 3500.
                final int max = Math.max((fieldWidth >> 1) - 500, candidateX);
                aimX = Math.min((fieldWidth >> 1) + 500, max);
            } else {
                aimY = ballY;
                final int candidateX = ballX;
                if (ballLoose && Math.abs(this.posX - ballX) < 500) {
                    final int max = Math.max((fieldWidth >> 1) - 3000, candidateX);
                    aimX = Math.min((fieldWidth >> 1) + 3000, max);
                } else {
                    final int max = Math.max((fieldWidth >> 1) - 2000, candidateX);
                    aimX = Math.min((fieldWidth >> 1) + 2000, max);
                }
            }
            // Only while no save is running: state 1 and a heading toward the aim point, with 900
            // kept when the aim is inside chooseAngle's dead zone.
            if (this.state < 5) {
                this.state = 1;
                final int defaultFacing = 900;
                this.facing = defaultFacing;
                final int angleTowards = this.chooseAngle(aimX, aimY, this.posX, currentY, defaultFacing);
                this.facing = angleTowards;
                if (this.mirrored) {
                    this.facing = 3600 - angleTowards;
                    this.facing %= 3600;
                }
            }
            // Guard against dividing by zero when the ball's heading makes the sine 0.
            int sineFactor = MatchEngine.sine(ballAngle);
            if (sineFactor == 0) {
                sineFactor = 1;
            }
            // With travelX below, this works out to ballX + dy * cosine / sine, the x where the
            // ball's path crosses this player's row.
            final int dist = Math.abs(ballY - currentY) * 1000 / sineFactor;
            // Only a fast ball heading in the 0-1800 range, close, with the lockout over, triggers
            // a save; a ball higher than 100 picks the odd states 5, 7 and 9.
            if (ballSpeed > 250 && this.state < 5 && dist < 1000 && ballAngle < 1800 && ballAngle > 0 && this.timer > -1) {
                final int travelX = ballX + dist * MatchEngine.cosine(ballAngle) / 1000;
                // Crossing more than 270 to the larger-x side starts states 7 or 8, more than 270
                // to the other side 5 or 6, within 270 states 9 or 10; exactly 270 away matches
                // none.
                if (travelX > this.posX + 270 && travelX < fieldWidth / 2 + 2000) {
                    this.timer = 0;
                    if (ballHeight > 100) {
                        this.state = 7;
                    } else {
                        this.state = 8;
                    }
                    this.facing = 0;
                } else if (travelX < this.posX - 270 && travelX > fieldWidth / 2 - 2000) {
                    this.timer = 0;
                    if (ballHeight > 100) {
                        this.state = 5;
                    } else {
                        this.state = 6;
                    }
                    this.facing = 1800;
                } else if (travelX < this.posX + 270 && travelX > this.posX - 270) {
                    this.timer = 0;
                    if (ballHeight > 100) {
                        this.state = 9;
                    } else {
                        this.state = 10;
                    }
                    this.facing = 2700;
                }
                // Only a save started above set facing in this player's frame.
                if (this.mirrored && this.state > 4) {
                    this.facing = 3600 - this.facing;
                    this.facing %= 3600;
                }
            }
            // Ball carried by an opponent close by: the same save states are started without
            // prediction.
            if (!ballLoose && ((this.mirrored && carrierIndex > 3) || (!this.mirrored && carrierIndex < 4)) && Math.abs(ballY - currentY) < 250 && Math.abs(ballX - this.posX) < 1500 && this.state < 5 && this.timer > -1) {
                // Picks a diagonal when the ball is over 300 below or over 50 above the player's
                // row, e.g. ball to the smaller-x side and 400 lower gives facing 2250 and state
                // 6.
                this.timer = 0;
                if (ballX < this.posX - 300) {
                    this.facing = 1800;
                    if (ballY > currentY + 300) {
                        this.facing = 2250;
                    } else if (ballY < currentY - 50) {
                        this.facing = 1350;
                    }
                    this.state = 6;
                } else if (ballX > this.posX + 300) {
                    this.facing = 0;
                    if (ballY > currentY + 300) {
                        this.facing = 3150;
                    } else if (ballY < currentY - 50) {
                        this.facing = 450;
                    }
                    this.state = 8;
                } else {
                    this.facing = 2700;
                    if (ballY < currentY - 50) {
                        this.facing = 900;
                    }
                    this.state = 10;
                }
                if (this.mirrored) {
                    this.facing = 3600 - this.facing;
                    this.facing %= 3600;
                }
            }
            // Role 0 never reaches the target-point logic below.
            return;
        }
        int currentY = this.posY;
        // Current target in the unmirrored frame; chooseAngle returns it when the target is inside
        // its dead zone.
        final int previousTarget = this.mirrored ? (3600 - this.targetAngle) % 3600 : this.targetAngle;
        if (this.mirrored) {
            ballY = fieldHeight - ballY;
            ballAngle = 3600 - ballAngle;
            currentY = fieldHeight - this.posY;
        }
        if (ballY < fieldHeight >> 1) {
            if (ballSpeed < 250 && ballLoose) {
                if (this.role == 3 && player1Energy > 0) {
                    targetX = fieldWidth >> 1;
                    targetY = 3 * fieldHeight / 5;
                } else {
                    targetX = ballX;
                    targetY = ballY;
                }
            } else if (ballLoose) {
                // Aims ahead of a moving ball; the lead grows with the square of the ball's speed.
                final int leadX = ballX + (ballSpeed >> 3) * ballSpeed * MatchEngine.cosine(ballAngle) / 1000 / 90;
                final int leadY = ballY - (ballSpeed >> 3) * ballSpeed * MatchEngine.sine(ballAngle) / 1000 / 90;
                if (this.role == 3) {
                    targetX = leadX;
                    targetY = 3 * fieldHeight / 5;
                } else {
                    targetX = leadX;
                    targetY = leadY;
                }
            } else if (!ballLoose && ((this.mirrored && carrierIndex > 3) || (!this.mirrored && carrierIndex < 4))) {
                if (this.role == 3 && player1Energy > 0) {
                    targetX = ballX;
                    targetY = fieldHeight >> 1;
                } else if (this.role == 2 && player1Energy > 0) {
                    targetX = ballX;
                    targetY = ballY;
                } else if (ballY - currentY < fieldHeight / 5) {
                    targetX = ballX;
                    if (Math.abs(this.posX - ballX) > (currentY - ballY) * 2 && ballY < currentY + 500) {
                        targetY = ballY - 500;
                    } else if (Math.abs(this.posX - ballX) >= (ballY - currentY) / 2 && ballY >= currentY) {
                        targetY = currentY;
                    } else {
                        targetY = ballY;
                    }
                } else {
                    targetY = 3 * fieldHeight / 10;
                    // Two thirds of the way from the centre to the ball, e.g. width 6000 and ballX
                    // 4500 give 3000 + 1000 = 4000.
                    targetX = (fieldWidth >> 1) + 2 * (ballX - fieldWidth / 2) / 3;
                }
            } else if (!ballLoose) {
                if (this.role == 3) {
                    if (ballX < fieldWidth >> 1) {
                        // Moves the target half a field width to the other side, e.g. width 6000
                        // and ballX 1000 give 4000.
                        targetX = ballX + (fieldWidth >> 1);
                    } else {
                        targetX = ballX - (fieldWidth >> 1);
                    }
                    targetY = fieldHeight >> 1;
                } else if (this.role == 2) {
                    if (ballX < fieldWidth >> 1) {
                        targetX = ballX + (fieldWidth >> 1);
                    } else {
                        targetX = ballX - (fieldWidth >> 1);
                    }
                    targetY = ballY;
                } else {
                    if (ballX < fieldWidth >> 1) {
                        targetX = ballX + (fieldWidth >> 2);
                    } else {
                        targetX = ballX - (fieldWidth >> 2);
                    }
                    targetY = ballY - (fieldHeight >> 3);
                }
            }
        } else if (this.role == 1 && player3Energy > 0) {
            // Halfway between the centre and the ball in x, e.g. width 6000 and ballX 5000 give
            // 4000.
            targetX = (fieldWidth >> 1) + (ballX - fieldWidth / 2) / 2;
            targetY = fieldHeight >> 2;
        } else if (ballSpeed < 500 && ballLoose) {
            targetX = ballX;
            targetY = ballY;
        } else if (ballLoose) {
            final int leadX = ballX + (ballSpeed >> 3) * ballSpeed * MatchEngine.cosine(ballAngle) / 1000 / 90;
            final int leadY = ballY - (ballSpeed >> 3) * ballSpeed * MatchEngine.sine(ballAngle) / 1000 / 90;
            targetX = leadX;
            if (this.role == 3) {
                targetY = leadY;
            } else if (leadY > 3 * fieldHeight / 4 && player3Energy > 0) {
                targetY = 3 * fieldHeight / 4;
            } else {
                targetY = leadY;
            }
        } else if (!ballLoose && ((this.mirrored && carrierIndex > 3) || (!this.mirrored && carrierIndex < 4))) {
            if (this.role == 3) {
                targetX = ballX;
                targetY = ballY;
            } else {
                targetX = ballX;
                if (ballY > 3 * fieldHeight / 4 && player3Energy > 0) {
                    targetY = 3 * fieldHeight / 4;
                } else {
                    targetY = ballY;
                }
            }
        } else if (!ballLoose) {
            if (this.role == 3) {
                if (ballX < fieldWidth >> 1) {
                    targetX = ballX + (fieldWidth >> 1);
                } else {
                    targetX = ballX - (fieldWidth >> 1);
                }
                if (ballY < 5 * fieldHeight / 6) {
                    targetY = ballY + fieldHeight / 8;
                } else {
                    targetY = ballY;
                }
            } else {
                if (ballX < fieldWidth >> 1) {
                    targetX = ballX + (fieldWidth >> 2);
                } else {
                    targetX = ballX - (fieldWidth >> 2);
                }
                targetY = ballY - fieldHeight / 6;
            }
        }
        // ballAngle is reused to hold the chosen heading, which is then reflected back for
        // mirrored players.
        ballAngle = this.chooseAngle(targetX, targetY, this.posX, currentY, previousTarget);
        if (this.mirrored) {
            ballAngle = 3600 - ballAngle;
        }
        // For the first 300 ms after turning stops, the current targetAngle is kept, so a player
        // that has just turned does not retarget at once.
        if (this.idleTime < 300) {
            this.idleTime += timeMs;
            ballAngle = this.targetAngle;
        }
        // % 3600 turns the 3600 that mirroring produces from 0 back into 0.
        this.setTargetAngle(ballAngle % 3600);
    }

    public void tick(final int timeMs) {
        if (this.energy < 1) {
            return;
        }
        // Only the branch for roles other than 0 uses this possibly boosted local; role 0 moves
        // with the field.
        int speed = this.speed;
        if (this.boostTimer > 0) {
            this.boostTimer -= timeMs;
            speed = this.speed * 4 / 3;
        }
        if (this.powerTimer > 0) {
            this.powerTimer -= timeMs;
        }
        if (this.shieldTimer > 0) {
            this.shieldTimer -= timeMs;
        }
        if (this.role == 0) {
            // During a save the x step is doubled and the y step halved; once timer passes 1000
            // the save ends with state 0 and a 2000 ms lockout.
            if (this.state < 5) {
                // Timer advances at most 100 ms per call so a long frame can't skip animation
                // phases. A negative timer is the lockout after a save, which steer counts down.
                if (this.timer >= 0) {
                    this.timer += Math.min(timeMs, 100);
                    this.timer %= 500;
                }
                this.posX += this.speed * timeMs * MatchEngine.cosine(this.facing) / 1000 / 90;
                this.posY -= this.speed * timeMs * MatchEngine.sine(this.facing) / 1000 / 90;
            } else {
                this.timer += Math.min(timeMs, 100);
                if (this.timer > 1000) {
                    this.state = 0;
                    this.timer = -2000;
                }
                this.posX += this.speed * 2 * timeMs * MatchEngine.cosine(this.facing) / 1000 / 90;
                this.posY -= this.speed / 2 * timeMs * MatchEngine.sine(this.facing) / 1000 / 90;
            }
        } else {
            if (this.recoverTimer > 0) {
                this.recoverTimer -= timeMs;
            }
            // Checked in order stun, dash, dive, then turn or walk; a stun returns before
            // clampPosition and updateFrame run.
            if (this.stunTimer > 0) {
                this.stunTimer -= timeMs;
                return;
            }
            if (this.dashTimer > 0) {
                this.dashTimer -= timeMs;
                this.posX += 3 * speed / 2 * timeMs * MatchEngine.cosine(this.facing) / 1000 / 90;
                this.posY -= 3 * speed / 2 * timeMs * MatchEngine.sine(this.facing) / 1000 / 90;
                this.clampPosition();
                // Only an overshoot below zero starts the 800 ms recovery; landing on exactly 0
                // leaves recoverTimer as it was.
                if (this.dashTimer < 0) {
                    this.recoverTimer = 800;
                    this.dashTimer = 0;
                }
                return;
            }
            if (this.diveTimer > 0) {
                this.diveTimer -= timeMs;
                // Moves only in the first 1250 ms of the 2500 ms dive, at speed scaled by
                // diveTimer / 2500, e.g. speed 60 and diveTimer 2000 give 48.
                if (this.diveTimer > 1250) {
                    this.posX += speed * this.diveTimer / 2500 * timeMs * MatchEngine.cosine(this.facing) / 1000 / 90;
                    this.posY -= speed * this.diveTimer / 2500 * timeMs * MatchEngine.sine(this.facing) / 1000 / 90;
                }
                this.clampPosition();
                if (this.diveTimer < 1) {
                    this.facing = 0;
                }
                return;
            }
            if (this.facing != this.targetAngle) {
                this.idleTime = 0;
                this.turnTimer += timeMs;
                final int stepsDue = this.turnTimer / (140 - speed);
                // sectorDiff lies in -7..7 for angles 0..3599; a size above 4 is folded to the
                // shorter way, e.g. target 3150 and facing 0 give 7, then 1 step, taken downward
                // to 3150.
                final int sectorDiff = (this.targetAngle - this.facing) / 450;
                int sectorDelta = sectorDiff;
                if (sectorDelta > 4) {
                    sectorDelta = 8 - sectorDelta;
                } else if (sectorDelta < -4) {
                    sectorDelta = -8 - sectorDelta;
                }
                // E.g. speed 40 gives a step every 100 ms; turnTimer 250 allows 2 steps and the
                // modulo below keeps 50.
                final int turnSteps = Math.min(Math.abs(sectorDelta), stepsDue);
                if ((this.targetAngle > this.facing && sectorDiff < 5) || (this.targetAngle < this.facing && sectorDiff < -4)) {
                    this.facing += 450 * turnSteps;
                    this.facing %= 3600;
                } else {
                    this.facing -= 450 * turnSteps;
                    if (this.facing < 0) {
                        this.facing += 3600;
                    }
                }
                this.turnTimer %= 140 - speed;
                this.timer = 0;
            } else {
                this.posX += speed * timeMs * MatchEngine.cosine(this.facing) / 1000 / 90;
                this.posY -= speed * timeMs * MatchEngine.sine(this.facing) / 1000 / 90;
                this.timer += Math.min(timeMs, 100);
                // Boost changes this modulus too, so the walk phase can jump when the boost starts
                // or ends.
                this.timer %= 1000 - 4 * speed;
            }
        }
        this.clampPosition();
        this.updateFrame();
    }

    public void stun() {
        // Stun lasts 250 ms and cancels the boost, shield and power timers.
        this.stunTimer = 250;
        this.boostTimer = 0;
        this.shieldTimer = 0;
        this.powerTimer = 0;
        this.updateFrame();
    }

    public void dash() {
        // Ignored while stunned, diving or already dashing.
        if (!this.isFree()) {
            return;
        }
        this.dashTimer = 800;
        this.updateFrame();
    }

    public void dive() {
        // A dive cannot be restarted while one runs, but it overrides stun and dash.
        if (this.diveTimer > 0) {
            return;
        }
        this.stunTimer = 0;
        this.dashTimer = 0;
        this.diveTimer = 2500;
        this.boostTimer = 0;
        this.shieldTimer = 0;
        this.powerTimer = 0;
        this.updateFrame();
    }

    public void setTargetAngle(final int targetAngle) {
        // turnTimer resets only on a real change, so repeating the same target keeps the time
        // already accumulated.
        if (targetAngle != this.targetAngle) {
            this.targetAngle = targetAngle;
            this.turnTimer = 0;
        }
    }

    public void clampPosition() {
        // Margins are 50 in x and 100 in y; energy exactly 0 keeps these, and only a negative
        // value tightens them to 250 and 450.
        this.posX = Math.max(50, this.posX);
        this.posX = Math.min(fieldWidth - 50, this.posX);
        this.posY = Math.max(100, this.posY);
        this.posY = Math.min(fieldHeight - 100, this.posY);
        if (this.energy < 0) {
            this.posX = Math.max(250, this.posX);
            this.posX = Math.min(fieldWidth - 250, this.posX);
            this.posY = Math.max(450, this.posY);
            this.posY = Math.min(fieldHeight - 450, this.posY);
        }
    }

    /**
     * E.g. power 50, shotDistance 600 and fieldHeight 9000 give 150 + 600 * 270 / 3000 = 150 + 54
     * = 204.
     */
    public int saveReachX(final int unusedTime, final int shotDistance) {
        // Power term is power * 3; the distance term scales against a third of the pitch height.
        return this.power * 270 / 90 + shotDistance * 270 / (fieldHeight / 3);
    }

    /**
     * E.g. timeMs 80, power 50, shotDistance 600 and fieldHeight 9000 give 90 + 4500000 / 270000 =
     * 90 + 16 = 106.
     */
    public int saveReachY(final int timeMs, final int shotDistance) {
        // 3 * timeMs * 150 / 400 is timeMs * 9 / 8 in integer steps, e.g. 80 gives 90.
        return 3 * timeMs * 150 / 400 + this.power * 150 * shotDistance / (90 * (fieldHeight / 3));
    }

    // Picks one of eight headings (tenths of a degree) pointing from (fromX, fromY) toward (targetX, targetY).
    public int chooseAngle(final int targetX, final int targetY, final int fromX, final int fromY, final int fallback) {
        // Dead zone is 100 in x and 50 in y (10 for upward moves when not mirrored); diagonals are
        // tested first, and a target inside the zone returns fallback. E.g. from (1000, 1000) to
        // (1200, 1030) gives 0.
        int angle = fallback;
        if (targetX > fromX + 100 && targetY > fromY + 50) {
            angle = 3150;
        } else if (targetX > fromX + 100 && (targetY < fromY - 50 || (!this.mirrored && targetY < fromY - 10))) {
            angle = 450;
        } else if (targetX < fromX - 100 && targetY > fromY + 50) {
            angle = 2250;
        } else if (targetX < fromX - 100 && (targetY < fromY - 50 || (!this.mirrored && targetY < fromY - 10))) {
            angle = 1350;
        } else if (targetX > fromX + 100) {
            angle = 0;
        } else if (targetX < fromX - 100) {
            angle = 1800;
        } else if (targetY > fromY + 50) {
            angle = 2700;
        } else if (targetY < fromY - 50 || (!this.mirrored && targetY < fromY - 10)) {
            angle = 900;
        }
        return angle;
    }

    public boolean isFree() {
        // True only when no dive, stun or dash is running; boost, power and shield do not count.
        return this.diveTimer <= 0 && this.stunTimer <= 0 && this.dashTimer <= 0;
    }
}
