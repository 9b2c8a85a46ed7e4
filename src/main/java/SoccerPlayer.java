/**
 * One player's movement, turning, timers and sprite-frame choice; when mirrored, the same logic
 * runs as if the pitch were flipped vertically.
 */
public class SoccerPlayer {
    private boolean mirrored;
    public int turnTimer = 0;
    public int timer = 0;
    public int stunTimer = 0;
    public int dashTimer = 0;
    public int diveTimer = 0;
    private int recoverTimer = 0;
    public int posX = 0;
    public int posY = 0;
    public int score = 0;
    public boolean active = false;
    public int facing = 0;
    public int targetAngle = 0;
    public int energy = 0;
    public int skill = 0;
    public int speed = 0;
    public int power = 0;
    /**
     * Shared by every player; must be set before steer, reset or clampPosition, and screenHeight
     * must be at least 3 for the kick formulas.
     */
    public static int screenWidth;
    public static int screenHeight;
    public int role = 0;
    public int state = 0;
    public int boostTimer;
    public int cooldown;
    public int tackleTimer;
    private int idleTime = 0;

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

    public void reset() {
        this.stunTimer = 0;
        this.diveTimer = 0;
        this.dashTimer = 0;
        // Headings are tenths of a degree, 3600 a full turn and 450 one of eight 45-degree
        // sectors.
        if (this.posX < screenWidth >> 1 && this.mirrored) {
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
        // Called before boost, tackle and cooldown are cleared; computeChoice reads none of them.
        this.computeChoice();
        this.boostTimer = 0;
        this.tackleTimer = 0;
        this.cooldown = 0;
    }

    /**
     * Sets score to a frame index and active to whether that frame is drawn reflected; the index
     * is rebuilt from scratch on every call.
     */
    public void computeChoice() {
        this.active = false;
        if (this.role == 0) {
            this.score = 0;
            if (this.state == 1 && this.timer > 250) {
                this.score += 3;
            } else if (this.state == 7 || this.state == 9) {
                if (this.timer < 666) {
                    this.score += 2;
                } else {
                    ++this.score;
                }
            } else if (this.state == 5 && this.timer < 666) {
                this.score += 5;
            } else if (this.state == 5) {
                this.score += 4;
            } else if (this.state == 8) {
                if (this.timer < 333) {
                    this.score += 2;
                } else {
                    ++this.score;
                }
            } else if ((this.state == 6 || this.state == 10) && this.timer < 333) {
                this.score += 5;
            } else if (this.state == 6 || this.state == 10) {
                this.score += 4;
            }
            if (this.score > 2) {
                this.active = true;
            }
            // Example: unmirrored with currentLevel % 3 == 2, state 5 before 666 ms gives 5 + 18 =
            // 23, then the cascade below gives 20, 17, 14, 11.
            if (!this.mirrored) {
                this.score += 6;
                if (StreetSoccerII.currentLevel % 3 == 1) {
                    this.score += 6;
                }
                if (StreetSoccerII.currentLevel % 3 == 2) {
                    this.score += 12;
                }
            }
            if (this.score > 20) {
                this.score -= 3;
            }
            if (this.score > 14) {
                this.score -= 3;
            }
            if (this.score > 8) {
                this.score -= 3;
            }
            if (this.score > 2) {
                this.score -= 3;
            }
        } else {
            // Heading sector (0 to 7) times 5, so each heading owns a block of five frames and the
            // branches below add 0 to 4 within it.
            this.score = this.facing % 3600 / 450 * 5;
            if (this.energy < 1) {
                // 42 sits past every sector block; a dive adds 5 more for the sideways-facing
                // variants.
                this.score = 42;
                this.score = 42;
            } else if (this.stunTimer > 0) {
                ++this.score;
            } else if (this.dashTimer > 0) {
                this.score += 4;
            } else if (this.diveTimer > 0) {
                this.score = 42;
                if (this.facing < 900 || this.facing > 2700) {
                    this.score += 5;
                }
            } else if (this.timer < (1000 - 4 * this.speed) / 2 && this.timer > (1000 - 4 * this.speed) / 4) {
                this.score += 2;
            } else if (this.timer > 3 * (1000 - 4 * this.speed) / 4) {
                this.score += 3;
            }
            // Folds mirror-image sectors onto others: 15-19 to 5-9, 20-24 to 0-4, 25-29 to 20-24,
            // all drawn reflected; 30 and up drop 15 and stay unreflected.
            if (this.score > 14) {
                this.active = true;
                if (this.score < 20) {
                    this.score -= 10;
                } else if (this.score < 25) {
                    this.score -= 20;
                } else if (this.score < 30) {
                    this.score -= 5;
                } else {
                    this.score -= 15;
                    this.active = false;
                }
            }
        }
        // Reverses the position inside the group of 3 or 5 for the reflected frame, e.g. role 1
        // score 5 becomes 9 and 6 becomes 8; the middle frame stays put.
        if (this.active) {
            if (this.role == 0) {
                final int n = 3 - this.score % 3 - 1;
                this.score = this.score / 3 * 3 + n;
            } else {
                final int n2 = 5 - this.score % 5 - 1;
                this.score = this.score / 5 * 5 + n2;
            }
        }
    }

    public int getColumn() {
        return this.posX / 15;
    }

    public int getRow() {
        return this.posY / 15;
    }

    /**
     * Picks a heading toward a target derived from the ball; does nothing once energy is below 1.
     * For role 0 it may also start a save state 5-10.
     */
    public void steer(final int timeMs, final int ballX, int ballY, int speed, int ballAngle, final int power, final boolean hasBall, final int lane, final int blockers, final int tackleSignal) {
        if (this.energy < 1) {
            return;
        }
        int targetX = screenWidth >> 1;
        int targetY = screenHeight >> 1;
        if (this.role == 0) {
            // Negative timer is the lockout set by tick after a save; count it back toward 0
            // without passing it.
            if (this.timer < 0) {
                this.timer += Math.min(-this.timer, timeMs);
            }
            int currentY = this.posY;
            // Flip the ball into this player's frame so one set of rules serves both sides; facing
            // is flipped back before it is stored.
            if (this.mirrored) {
                ballY = screenHeight - ballY;
                ballAngle = 3600 - ballAngle;
                currentY = screenHeight - this.posY;
            }
            int aimX;
            int aimY;
            if (ballY > screenHeight >> 1) {
                aimX = screenWidth >> 1;
                aimY = 200;
            } else if (ballY > screenHeight >> 3) {
                aimY = screenHeight / 20;
                final int candidateX = ballX;
                final int max = Math.max((screenWidth >> 1) - 500, candidateX);
                aimX = Math.min((screenWidth >> 1) + 500, max);
            } else {
                aimY = ballY;
                final int candidateX = ballX;
                if (hasBall && Math.abs(this.posX - ballX) < 500) {
                    final int max = Math.max((screenWidth >> 1) - 3000, candidateX);
                    aimX = Math.min((screenWidth >> 1) + 3000, max);
                } else {
                    final int max = Math.max((screenWidth >> 1) - 2000, candidateX);
                    aimX = Math.min((screenWidth >> 1) + 2000, max);
                }
            }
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
            // Vertical gap stretched by the ball's heading; travelX below is where the ball should
            // be when it reaches this row.
            final int dist = Math.abs(ballY - currentY) * 1000 / sineFactor;
            // Only a fast ball heading in the 0-1800 range, close, with the lockout over, triggers
            // a save; power above 100 picks the odd states 5, 7 and 9.
            if (speed > 250 && this.state < 5 && dist < 1000 && ballAngle < 1800 && ballAngle > 0 && this.timer > -1) {
                final int travelX = ballX + dist * MatchEngine.cosine(ballAngle) / 1000;
                if (travelX > this.posX + 270 && travelX < screenWidth / 2 + 2000) {
                    this.timer = 0;
                    if (power > 100) {
                        this.state = 7;
                    } else {
                        this.state = 8;
                    }
                    this.facing = 0;
                } else if (travelX < this.posX - 270 && travelX > screenWidth / 2 - 2000) {
                    this.timer = 0;
                    if (power > 100) {
                        this.state = 5;
                    } else {
                        this.state = 6;
                    }
                    this.facing = 1800;
                } else if (travelX < this.posX + 270 && travelX > this.posX - 270) {
                    this.timer = 0;
                    if (power > 100) {
                        this.state = 9;
                    } else {
                        this.state = 10;
                    }
                    this.facing = 2700;
                }
                // Only a save started above set facing in this player's frame.
                if (this.mirrored && this.state > 4) {
                    this.facing = 3600 - this.facing;
                    // Keeps 3600 - 0 at 0 rather than 3600.
                    this.facing %= 3600;
                }
            }
            // Close ball not held, within a lane on this player's side: the same save states are
            // started without prediction.
            if (!hasBall && ((this.mirrored && lane > 3) || (!this.mirrored && lane < 4)) && Math.abs(ballY - currentY) < 250 && Math.abs(ballX - this.posX) < 1500 && this.state < 5 && this.timer > -1) {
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
            return;
        }
        int currentY = this.posY;
        final int previousTarget = this.mirrored ? (3600 - this.targetAngle) % 3600 : this.targetAngle;
        if (this.mirrored) {
            ballY = screenHeight - ballY;
            ballAngle = 3600 - ballAngle;
            currentY = screenHeight - this.posY;
        }
        if (ballY < screenHeight >> 1) {
            if (speed < 250 && hasBall) {
                if (this.role == 3 && blockers > 0) {
                    targetX = screenWidth >> 1;
                    targetY = 3 * screenHeight / 5;
                } else {
                    targetX = ballX;
                    targetY = ballY;
                }
            } else if (hasBall) {
                // Aims ahead of a moving ball; the lead grows with the square of speed.
                final int leadX = ballX + (speed >> 3) * speed * MatchEngine.cosine(ballAngle) / 1000 / 90;
                final int leadY = ballY - (speed >> 3) * speed * MatchEngine.sine(ballAngle) / 1000 / 90;
                if (this.role == 3) {
                    targetX = leadX;
                    targetY = 3 * screenHeight / 5;
                } else {
                    targetX = leadX;
                    targetY = leadY;
                }
            } else if (!hasBall && ((this.mirrored && lane > 3) || (!this.mirrored && lane < 4))) {
                if (this.role == 3 && blockers > 0) {
                    targetX = ballX;
                    targetY = screenHeight >> 1;
                } else if (this.role == 2 && blockers > 0) {
                    targetX = ballX;
                    targetY = ballY;
                } else if (ballY - currentY < screenHeight / 5) {
                    targetX = ballX;
                    if (Math.abs(this.posX - ballX) > (currentY - ballY) * 2 && ballY < currentY + 500) {
                        targetY = ballY - 500;
                    } else if (Math.abs(this.posX - ballX) >= (ballY - currentY) / 2 && ballY >= currentY) {
                        targetY = currentY;
                    } else {
                        targetY = ballY;
                    }
                } else {
                    targetY = 3 * screenHeight / 10;
                    targetX = (screenWidth >> 1) + 2 * (ballX - screenWidth / 2) / 3;
                }
            } else if (!hasBall) {
                if (this.role == 3) {
                    // With the ball off in one half, take up the mirror spot half a width across.
                    if (ballX < screenWidth >> 1) {
                        targetX = ballX + (screenWidth >> 1);
                    } else {
                        targetX = ballX - (screenWidth >> 1);
                    }
                    targetY = screenHeight >> 1;
                } else if (this.role == 2) {
                    if (ballX < screenWidth >> 1) {
                        targetX = ballX + (screenWidth >> 1);
                    } else {
                        targetX = ballX - (screenWidth >> 1);
                    }
                    targetY = ballY;
                } else {
                    if (ballX < screenWidth >> 1) {
                        targetX = ballX + (screenWidth >> 2);
                    } else {
                        targetX = ballX - (screenWidth >> 2);
                    }
                    targetY = ballY - (screenHeight >> 3);
                }
            }
        } else if (this.role == 1 && tackleSignal > 0) {
            targetX = (screenWidth >> 1) + (ballX - screenWidth / 2) / 2;
            targetY = screenHeight >> 2;
        } else if (speed < 500 && hasBall) {
            targetX = ballX;
            targetY = ballY;
        } else if (hasBall) {
            final int leadX = ballX + (speed >> 3) * speed * MatchEngine.cosine(ballAngle) / 1000 / 90;
            final int leadY = ballY - (speed >> 3) * speed * MatchEngine.sine(ballAngle) / 1000 / 90;
            targetX = leadX;
            if (this.role == 3) {
                targetY = leadY;
            } else if (leadY > 3 * screenHeight / 4 && tackleSignal > 0) {
                targetY = 3 * screenHeight / 4;
            } else {
                targetY = leadY;
            }
        } else if (!hasBall && ((this.mirrored && lane > 3) || (!this.mirrored && lane < 4))) {
            if (this.role == 3) {
                targetX = ballX;
                targetY = ballY;
            } else {
                targetX = ballX;
                if (ballY > 3 * screenHeight / 4 && tackleSignal > 0) {
                    targetY = 3 * screenHeight / 4;
                } else {
                    targetY = ballY;
                }
            }
        } else if (!hasBall) {
            if (this.role == 3) {
                if (ballX < screenWidth >> 1) {
                    targetX = ballX + (screenWidth >> 1);
                } else {
                    targetX = ballX - (screenWidth >> 1);
                }
                if (ballY < 5 * screenHeight / 6) {
                    targetY = ballY + screenHeight / 8;
                } else {
                    targetY = ballY;
                }
            } else {
                if (ballX < screenWidth >> 1) {
                    targetX = ballX + (screenWidth >> 2);
                } else {
                    targetX = ballX - (screenWidth >> 2);
                }
                targetY = ballY - screenHeight / 6;
            }
        }
        ballAngle = this.chooseAngle(targetX, targetY, this.posX, currentY, previousTarget);
        if (this.mirrored) {
            ballAngle = 3600 - ballAngle;
        }
        // A new heading is taken only after 300 ms of steer calls with no turn step in between;
        // tick clears idleTime while turning, which damps jitter.
        if (this.idleTime < 300) {
            this.idleTime += timeMs;
            ballAngle = this.targetAngle;
        }
        this.setTargetAngle(ballAngle % 3600);
    }

    public void tick(final int timeMs) {
        if (this.energy < 1) {
            return;
        }
        // Role 0 moves with this.speed directly, so the boost only speeds up other roles.
        int speed = this.speed;
        if (this.boostTimer > 0) {
            this.boostTimer -= timeMs;
            speed = this.speed * 4 / 3;
        }
        if (this.cooldown > 0) {
            this.cooldown -= timeMs;
        }
        if (this.tackleTimer > 0) {
            this.tackleTimer -= timeMs;
        }
        if (this.role == 0) {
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
                // A save lasts 1000 ms, then a 2000 ms lockout.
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
            // A stunned player neither moves nor reclamps nor updates its frame until the stun
            // runs out.
            if (this.stunTimer > 0) {
                this.stunTimer -= timeMs;
                return;
            }
            if (this.dashTimer > 0) {
                this.dashTimer -= timeMs;
                // Dash runs at 1.5 times speed; a dash that overruns zero starts an 800 ms
                // recovery.
                this.posX += 3 * speed / 2 * timeMs * MatchEngine.cosine(this.facing) / 1000 / 90;
                this.posY -= 3 * speed / 2 * timeMs * MatchEngine.sine(this.facing) / 1000 / 90;
                this.clampPosition();
                if (this.dashTimer < 0) {
                    this.recoverTimer = 800;
                    this.dashTimer = 0;
                }
                return;
            }
            if (this.diveTimer > 0) {
                this.diveTimer -= timeMs;
                // Movement only in the first 1250 ms of the 2500 ms dive, slowing with the timer,
                // e.g. 2000 ms left gives speed * 0.8.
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
                // One 45-degree step per 140 - speed ms; speed must stay below 140, otherwise this
                // divides by zero or goes negative.
                final int stepsDue = this.turnTimer / (140 - speed);
                final int sectorDiff = (this.targetAngle - this.facing) / 450;
                int sectorDelta = sectorDiff;
                // Take the short way round, e.g. a gap of 7 sectors becomes 1 step the other way.
                if (sectorDelta > 4) {
                    sectorDelta = 8 - sectorDelta;
                } else if (sectorDelta < -4) {
                    sectorDelta = -8 - sectorDelta;
                }
                final int turnSteps = Math.min(Math.abs(sectorDelta), stepsDue);
                // Turn up when the target is ahead by fewer than five sectors or behind by more
                // than four across the wrap, e.g. 3150 to 0 steps up and wraps to 0.
                if ((this.targetAngle > this.facing && sectorDiff < 5) || (this.targetAngle < this.facing && sectorDiff < -4)) {
                    this.facing += 450 * turnSteps;
                    this.facing %= 3600;
                } else {
                    this.facing -= 450 * turnSteps;
                    if (this.facing < 0) {
                        this.facing += 3600;
                    }
                }
                // Keep leftover milliseconds so turn speed doesn't depend on frame length.
                this.turnTimer %= 140 - speed;
                this.timer = 0;
            } else {
                this.posX += speed * timeMs * MatchEngine.cosine(this.facing) / 1000 / 90;
                this.posY -= speed * timeMs * MatchEngine.sine(this.facing) / 1000 / 90;
                this.timer += Math.min(timeMs, 100);
                // Speed must stay below 250, or this period is zero or negative and the modulo
                // fails or misbehaves.
                this.timer %= 1000 - 4 * speed;
            }
        }
        this.clampPosition();
        this.computeChoice();
    }

    public void stun() {
        // Stun lasts 250 ms and cancels boost, tackle and cooldown.
        this.stunTimer = 250;
        this.boostTimer = 0;
        this.tackleTimer = 0;
        this.cooldown = 0;
        this.computeChoice();
    }

    public void dash() {
        // A dash can't start during a dive, stun or dash already in progress.
        if (!this.isFree()) {
            return;
        }
        this.dashTimer = 800;
        this.computeChoice();
    }

    public void dive() {
        // A dive can't restart itself, but it overrides stun and dash.
        if (this.diveTimer > 0) {
            return;
        }
        this.stunTimer = 0;
        this.dashTimer = 0;
        this.diveTimer = 2500;
        this.boostTimer = 0;
        this.tackleTimer = 0;
        this.cooldown = 0;
        this.computeChoice();
    }

    public void setTargetAngle(final int targetAngle) {
        if (targetAngle != this.targetAngle) {
            this.targetAngle = targetAngle;
            // Turning restarts its step count only when the target really changes.
            this.turnTimer = 0;
        }
    }

    public void clampPosition() {
        // Keep players 50 from the sides and 100 from the ends; below zero energy the margins
        // widen to 250 and 450.
        this.posX = Math.max(50, this.posX);
        this.posX = Math.min(screenWidth - 50, this.posX);
        this.posY = Math.max(100, this.posY);
        this.posY = Math.min(screenHeight - 100, this.posY);
        if (this.energy < 0) {
            this.posX = Math.max(250, this.posX);
            this.posX = Math.min(screenWidth - 250, this.posX);
            this.posY = Math.max(450, this.posY);
            this.posY = Math.min(screenHeight - 450, this.posY);
        }
    }

    public int computeKickPower(final int ignoredAngle, final int score) {
        // Power term is power * 3; the score term scales against a third of the pitch height.
        return this.power * 270 / 90 + score * 270 / (screenHeight / 3);
    }

    public int computeSpeedTerm(final int score, final int sine) {
        // 3 * score * 150 / 400 is score * 9 / 8 in integer steps, e.g. score 80 gives 90.
        return 3 * score * 150 / 400 + this.power * 150 * sine / (90 * (screenHeight / 3));
    }

    // Picks one of eight headings (tenths of a degree) pointing from (fromX, fromY) toward (targetX, targetY).
    public int chooseAngle(final int targetX, final int targetY, final int fromX, final int fromY, final int fallback) {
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
        return this.diveTimer <= 0 && this.stunTimer <= 0 && this.dashTimer <= 0;
    }
}
