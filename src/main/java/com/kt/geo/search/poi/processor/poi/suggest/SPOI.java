/*
 * Pairs an id with a score in which point outweighs rank: the score is point × 100000 plus rank,
 * with nulls counting as zero. greaterThanThis tests whether another point/rank pair would beat
 * the stored score.
 */
package com.kt.geo.search.poi.processor.poi.suggest;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@ToString
public class SPOI {
    @Getter
    @Setter
    private Double score;
    @Getter
    @Setter
    private String id;

    public SPOI(Double point, Double rank, String id) {
        this.score = calculate(point, rank);
        this.id = id;
    }

    public boolean greaterThanThis(Double point, Double rank) {
        return calculate(point, rank) > score;
    }

    private double calculate(Double point, Double rank) {
        double score = 0.0;
        if (point != null) {
            // For example, point 2 with rank 50 gives 200050, which is above point 1 with rank
            // 99999 at 199999.
            score += point * 100000.0;
        }
        if (rank != null) {
            score += rank;
        }
        return score;
    }
}
