/**
 * Simulates the ball in field units: position, height above ground, speed and a heading on a 0 to
 * 3600 scale where 1800 is a half turn, as the reflections in clampToField show. setHolder
 * attaches it to a player index, and update then pins it 200 units ahead of that player's base
 * point along the given angle. kick releases it with a power, after which move advances it, slows
 * it and arcs its height. Both update and move end in clampToField, which detects goals between
 * posts 2000 units apart and bounces the ball off the other edges.
 */
public class Ball
{

    public int x = 0;

    public int y = 0;

    /**
     * Raised by move while kickTimer is positive and capped at 200; getRow subtracts it, so an
     * airborne ball maps to a higher row.
     */
    public int height = 0;

    /**
     * Counts down by twice the elapsed time in move; while it is positive the ball climbs, and
     * once it runs out the ball sinks back.
     */
    public int kickTimer = 0;

    public int speed = 0;

    private int fieldWidth;

    private int fieldHeight;

    /**
     * Ranges 0 to 399 after the modulo in update; 200 means no extra offset, and the offset grows
     * with the distance from 200.
     */
    private int spin = 0;

    /**
     * Set to 1000 when a new holder takes the ball and to 300 plus half the kick power on a kick;
     * update and move both subtract elapsed time from it.
     */
    public int cooldown = 0;

    public int heading = 0;

    public boolean loose;

    public boolean turningCcw = false;

    public boolean turningCw = false;

    /**
     * The value -1 means free play after a kick. setHolder ignores a repeat of the current value,
     * so the cooldown and spin are not restarted.
     */
    public int holder = -1;
    
    public int trailTime = 0;

    /**
     * Ten trail points kept in parallel arrays, with positions stored as cell numbers shifted left
     * by 16 bits.
     */
    public int[] trailX = new int[10];
    public int[] trailY = new int[10];
    public int[] trailLife = new int[10];

    /**
     * The ball starts loose, at rest and on the ground at the centre of the field.
     */
    public Ball(int width, int height)
    {
        fieldWidth = width;
        fieldHeight = height;

        x = fieldWidth / 2;
        y = fieldHeight / 2;

        loose = true;

        this.height = 0;
        speed = 0;

        kickTimer = 0;
    }

    public int shotDistance = 0;

    /**
     * Frames 0 to 2 cycle with position on the ground, frame 3 is for heights 67 to 133 and frame
     * 4 is higher; for example height 100 gives 3, and x 30, y 15 on the ground gives 45/15 % 3 =
     * 0.
     */
    public int getAnimFrame()
    {
        if (height > 133)
        {
            return 0 + 4;
        }
        return height > 66 ? 0 + 3 : ((y + x) / 15) % 3;
    }

    public int getColumn()
    {
        return x / 15;
    }

    /**
     * Uses the ground shadow point minus height, so y 300 and height 90 give row 210/15 = 14.
     */
    public int getRow()
    {
        return (y - height) / 15;
    }

    public void setHolder(int newState)
    {
        if (newState == holder)
        {
            return;
        }

        cooldown = 1000;

        holder = newState;
        loose = false;

        height = 0;
        speed = 0;

        kickTimer = 0;

        spin = 200;
        
        trailTime = 0;
    }

    /**
     * Spin advances at a quarter rate below 200 and at full rate from 200, so the extra offset
     * grows quickly from 0 to 199 and then shrinks slowly back from 200; for example spin 300 puts
     * the ball 300 units ahead instead of 200. Any angle that differs from dir resets spin to 200
     * and removes the offset.
     */
    public void update(int elapsed, int angle, int dir, int baseX, int baseY)
    {
        heading = dir;

        x = baseX + ((MatchEngine.cosine(angle) * 200) / 1000);

        y = baseY - ((MatchEngine.sine(angle) * 200) / 1000);

        if (angle == dir)
        {
            x += ((MatchEngine.cosine(angle) * Math.abs(spin - 200)) / 1000);

            y -= ((MatchEngine.sine(angle) * Math.abs(spin - 200)) / 1000);

            if (spin < 200)
            {
                spin += elapsed >> 2;
            }
            else
            {
                spin += elapsed;
            }

            spin %= 400;
        }
        else
        {
            spin = 200;
        }

        if (cooldown > 0)
        {
            cooldown -= elapsed;
        }

        clampToField();
    }

    public void kick(int dir, int power)
    {
        loose = true;

        // For example power 2000 gives a cooldown of 300 + 1000 = 1300.
        int formula = 300 + ((1000 * power) / 2000);
        cooldown = formula;

        heading = dir;

        speed = power;

        kickTimer = speed;

        holder = -1;

        height = 0;

        turningCcw = false;
        turningCw = false;

        // Headings up to 1800 move y downward, since y is reduced by the sine, so the distance is
        // measured to the top line at y 0; other headings measure to the bottom line.
        if (heading <= 1800)
        {
            shotDistance = y;
        }
        else
        {
            shotDistance = fieldHeight - y;
        }
        
        // trailTime is set only for kicks of 2400 or more. Weaker kicks keep the previous value.
        if (speed >= 2400)
        {
            trailTime = 2500;
        }
    }

    public void move(int elapsed)
    {
        // Curving applies only to headings below 1800 and speeds above 500, and the turned heading
        // is held inside 0 to 1800.
        if (turningCw && heading < 1800 && speed > 500)
        {
            heading -= elapsed / 3;

            heading = Math.max(0, heading);
        }
        else if (turningCcw && heading < 1800 && speed > 500)
        {
            heading += elapsed / 3;

            heading = Math.min(1800, heading);
        }

        // For example, speed 2000, 40 ms and cosine 1000 move the ball 500*40*1000/1000/90 = 222
        // units.
        x += (((speed >> 2) * elapsed * MatchEngine.cosine(heading)) / 1000) / 90;
        y -= (((speed >> 2) * elapsed * MatchEngine.sine(heading)) / 1000) / 90;

        if (speed > 0)
        {
            // Speed drops by half the elapsed time per call; at 40 ms a speed of 2000 becomes
            // 1980.
            speed -= elapsed >> 1;

            speed = Math.max(speed, 0);
        }

        if (cooldown > 0)
        {
            cooldown -= elapsed;
        }

        // rise while the kick lasts, then fall back; a fast rolling ball bounces up again
        if (kickTimer > 0)
        {
            height += elapsed / 6;

            height = Math.min(200, height);

            kickTimer -= (elapsed << 1);
        }
        else if (height > 0)
        {
            height -= elapsed / 6;

            height = Math.max(0, height);
        }
        else if (kickTimer < 1 && height < 1 && speed > 375)
        {
            // A rolling ball faster than 375 starts a new rise lasting 1.5 times its speed, so
            // speed 400 sets kickTimer to 600.
            kickTimer = (speed * 3) / 2;
        }

        clampToField();
    }

    /**
     * The goal mouth is 2000 units wide around the centre; with fieldWidth 6000 a goal needs x
     * strictly between 2000 and 4000.
     */
    public void clampToField()
    {
        // past the bottom line between the posts
        if ((y > fieldHeight - 1) && (x > ((fieldWidth - 2000) >> 1) && x < ((fieldWidth + 2000) >> 1)))
        {
            // A stopped ball carried by a home player (holder below 4) crosses here without scoring.
            if (speed == 0 && loose == false && holder < 4)
            {
                return;
            }

            MatchEngine.recordGoal(false);

            y = fieldHeight + 200;
            speed = 0;
            height = 0;

            kickTimer = 0;

            StreetSoccerII.nextEvent = 8;
        }
        // past the top line between the posts
        else if ((y < 1) && (x > ((fieldWidth - 2000) >> 1) && x < ((fieldWidth + 2000) >> 1)))
        {
            // Mirror of the bottom check: holder above 3 stops the goal here.
            if (speed == 0 && loose == false && holder > 3)
            {
                return;
            }

            MatchEngine.recordGoal(true);

            y = -200;

            // Keeps the ball at least 100 units inside each post after a goal at the top.
            if (x < ((fieldWidth - 2000) >> 1) + 100)
            {
                x = ((fieldWidth - 2000) >> 1) + 100;
            }
            else if (x > ((fieldWidth + 2000) >> 1) - 100)
            {
                x = ((fieldWidth + 2000) >> 1) - 100;
            }

            speed = 0;
            height = 0;

            kickTimer = 0;

            StreetSoccerII.nextEvent = 8;
        }
        else
        {
            if (x > fieldWidth)
            {
                x = fieldWidth;

                if (speed > 0)
                {
                    // Reflects off a side line; heading 300 becomes 1500, and 2000 becomes -200,
                    // wrapped to 3400; each bounce halves the speed.
                    heading = 1800 - heading;

                    if (heading < 0)
                    {
                        heading += 3600;
                    }

                    speed /= 2;
                }
            }
            else if (x < 0)
            {
                x = 0;

                if (speed > 0)
                {
                    heading = 1800 - heading;

                    if (heading < 0)
                    {
                        heading += 3600;
                    }

                    speed /= 2;
                }
            }

            if (y > fieldHeight - 100)
            {
                // A stopped ball more than 1333 units from the centre is pulled back 100 units
                // from the bottom line.
                if (speed == 0 && (x < (fieldWidth / 2) - 1333 || x > (fieldWidth / 2) + 1333))
                {
                    y = fieldHeight - 100;
                }
            }

            if (y > fieldHeight)
            {
                y = fieldHeight;

                if (speed > 0)
                {
                    // Reflects off an end line, so heading 900 becomes 2700, and halves the speed.
                    heading = 3600 - heading;

                    speed /= 2;
                }
            }
            else if (y < 0)
            {
                y = 0;

                if (speed > 0)
                {
                    heading = 3600 - heading;

                    speed /= 2;
                }
            }

        }
    }
    
     /**
      * Each trail point loses elapsed time from its life and, once used up, is restarted at the
      * ball's current cell with a new life taken from StreetSoccerII.random() modulo 300.
      */
     public void updateTrails(int elapsed) {
        for (int i = 0; i < 10; ++i) {
            this.trailLife[i] -= elapsed;
            if (this.trailLife[i] <= 0) {
                this.trailLife[i] = StreetSoccerII.random() % 300;
                this.trailX[i] = this.getColumn() << 16;
                this.trailY[i] = this.getRow() << 16;
            }
        }
    }
}
