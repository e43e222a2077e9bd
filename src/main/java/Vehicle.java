/**
 * The Vehicle class handles state about a vehicle.
 * as well as the physics behind it.
 *
 */
class Vehicle {
  /**
   * Gear band limits as percentages of rpmScale; gear n spans entries n-1 to n.
   */
  static final int[] gearThresholds = { 0, 16, 30, 55, 75, 90, 100 };

  RaceCanvas race;

  int index;
  int speed;
  int brake;
  int throttle;
  int tuning;
  int engineForce;
  int rpmScale;
  int drag;
  int brakeForce;
  int lapProgress;
  int maxRpm = 6500;
  int heading;
  int worldY;
  int steering;
  int steeringTarget;

  boolean[] collided;
  boolean finished;
  boolean skidding;

  int[] trackState;
  int color;
  boolean hidden;
  int ghostFromX;
  int ghostFromY;

  /**
   * Ids other than 0 to 2 leave rpmScale and tuning at zero.
   */
  Vehicle(RaceCanvas c, int index, int vehicleId) {
    this.race = c;
    this.index = index;
    switch (vehicleId) {
      case 0:
        this.rpmScale = 200;
        this.tuning = 4;
        break;
      case 1:
        this.rpmScale = 217;
        this.tuning = 5;
        break;
      case 2:
        this.rpmScale = 220;
        this.tuning = 6;
        break;
    }
    this.drag = 250;
    this.brakeForce = 3000;
    this.speed = 0;
    this.collided = new boolean[c.cars.length];
    this.trackState = new int[8];
  }

  long getCollisionFlags() {
    long flags = 0;

    // Bit 19 (0x80000) makes update raise throttle. Bit 17 raises steering and bit 16 lowers it.
    int hit = -this.speed * 5 - this.heading;
    int hita = Math.abs(hit);

    if (hita > 0x1000 && hita < 0x1000 + this.engineForce / 6) {
      flags = 1L << 19;
    }

    int big = GameMidlet.scaleValue(4 << 20);
    if (hit > 2048 && hit * this.engineForce > big) {
      flags |= 1L << 17;
    } else if (hit < -2048 && hit * this.engineForce < -big) {
      flags |= 1L << 16;
    }

    return flags;
  }

  void update(int dt, long flags) {
    int startWorldY = this.worldY;
    this.skidding = Math.abs(this.speed) >= 750;

    // A finished car, or any car during the finish delay, gets only bit 19. It stops steering and
    // its engineForce decays.
    if (this.finished || this.race.finishDelay > 0) {
      flags = 1L << 19;
    }

    if ((flags & 0x80000) != 0) {
      // Ramps at 200 per 256 time units. A dt of 64 moves throttle or brake by 50, held within 0
      // to 255.
      this.throttle = Math.min(255, this.throttle + (200 * dt >> 8));
      this.brake = 0;
    } else {
      this.throttle = Math.max(0, this.throttle - (200 * dt >> 8));
      this.brake = Math.min(255, this.brake + (200 * dt >> 8));
    }

    if ((flags & (1L << 16)) != 0) {
      this.steering = Math.max(-128 + (this.engineForce >> 10), this.steering - (100 * dt >> 8));
      this.steeringTarget = this.steering;
    } else if ((flags & (1L << 17)) != 0) {
      this.steering = Math.min(127 - (this.engineForce >> 10), this.steering + (100 * dt >> 8));
      this.steeringTarget = this.steering;
    } else {
      this.steering = -this.heading / 150;
    }

    if (this.skidding || this.brake == 0 || this.race.warningOn) {
      // While skidding, engineForce never drops below 2560.
      this.engineForce = Math.max(this.skidding ? 256 * 10 : 0, this.engineForce - (this.drag * dt >> 8));
    } else {
      // Growth shrinks as engineForce >> 8 nears rpmScale.
      this.engineForce += ((this.rpmScale - (this.engineForce >> 8)) * this.brake * this.tuning * dt >> 16);
    }

    this.lapProgress = 0;
    int rpm = this.engineForce >> 8;
    for (int gear = 1; gear <= 6; gear++) {
      if (rpm < gearThresholds[gear] * this.rpmScale / 100) {
        // Each lower gear adds 1000, and the position within the current band adds up to 3000.
        // With rpmScale 200 and rpm 45, gear 2 spans 32 to 60, giving 1000 + 13 * 3000 / 28 =
        // 2392. At or above the top threshold the value stays 0.
        this.lapProgress = 1000 * (gear - 1) + (rpm - gearThresholds[gear - 1] * this.rpmScale / 100) * 3000 / ((gearThresholds[gear] - gearThresholds[gear - 1]) * this.rpmScale / 100);
        break;
      }
    }

    int resistance;
    if (this.skidding) {
      resistance = Math.max(128, this.throttle);
    } else {
      resistance = this.throttle;
    }
    if (resistance > 0) {
      this.engineForce = Math.max(this.skidding ? 256 * 10 : 0, this.engineForce - (this.brakeForce * resistance * dt >> 16));
    }

    int a = this.heading >> 8;
    int ef = this.engineForce * dt >> 14;
    int dy = this.race.paletteData[a + 64 & 255] * ef >> 7;
    this.worldY += dy;

    // Clamped to ±750, the same magnitude at which the next update reports skidding.
    this.speed = Math.max(-750, Math.min(750, this.speed + (this.race.paletteData[a & 255] * ef >> 6)));
    this.heading = Math.max(-12288, Math.min(12288, this.heading + (this.steering << 4) - (this.race.trackSegments[this.trackState[1]][4] * this.engineForce * dt >> 20)));

    int hit = 0;

    if (this.race.gameMode != 1) {
      int speed1 = this.race.paletteData[ef & 255] * this.engineForce >> 15;
      int speed2 = this.race.paletteData[ef + 64 & 255] * this.engineForce >> 15;

      for (int i = 0; i < this.race.cars.length; i++) {
        Vehicle p1 = this.race.cars[i];
        if (p1 != this && !this.collided[i] && !p1.collided[this.index]) {

          long dspeed = p1.speed - this.speed;
          long ddy = p1.worldY - this.worldY;

          // A car ahead by under 200 units, with a speed difference under 200, triggers one
          // collision. The engine forces swap and this car is put 266 units behind the other. The
          // pair's collided flags block repeat collisions between them until reset.
          if (ddy < 200 && ddy > 0 && Math.abs(dspeed) < 200) {
            int tempspeed = this.engineForce;
            this.engineForce = p1.engineForce;
            p1.engineForce = tempspeed;
            if (this.worldY < p1.worldY) {
              this.worldY = p1.worldY-266;
            } else {
              p1.worldY = this.worldY-266;
            }
            this.collided[i] = true;
            p1.collided[this.index] = true;

            if (this.index == 0) {
            }

            break; // only one collision per update
          }
        }
      }
    }

    // The distance passed on includes any collision repositioning.
    this.race.advanceCar(this.trackState, this.worldY - startWorldY);
  }

}
