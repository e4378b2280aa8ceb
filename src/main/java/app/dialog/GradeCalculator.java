/*
 * Estimates an upcoming grade from exam grades by blending their average with a straight-line step
 * beyond the last two grades. The result is then snapped to the nearest value on a quarter-point
 * scale that runs from 3.75 to 10.25.
 */
package app.dialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GradeCalculator {
    private String tag = getClass().getSimpleName();

    private double[] numericGradeScale = {
            3.75, 4, 4.25, 4.5, 4.75,
            5, 5.25, 5.5, 5.75,
            6, 6.25, 6.5, 6.75,
            7, 7.25, 7.5, 7.75,
            8, 8.25, 8.5, 8.75,
            9, 9.25, 9.5, 9.75,
            10, 10.25
    };

    private List<Double> grades;

    public GradeCalculator(List<Double> exams) {
        grades = exams;
    }

    /**
     * Scans the scale linearly for the closest value. Ties keep the lower value because only a
     * strictly smaller difference replaces it, so 8.125 gives 8, and values outside the scale
     * clamp to 3.75 or 10.25.
     */
    private double nearestGrade(double val) {
        int nearest = 0;
        double diff = Math.abs(numericGradeScale[0] - val);

        for (int d = 1; d < numericGradeScale.length; d++) {
            double new_diff = Math.abs(numericGradeScale[d] - val);

            if (new_diff < diff) {
                nearest = d;
                diff = new_diff;
            }
        }

        return numericGradeScale[nearest];
    }

    /**
     * Throws RuntimeException for fewer than two grades, and reads the caller's list directly. The
     * two growth branches both give last minus second-to-last, so the result is (2 × average +
     * last + growth) / 3. Example: [7, 8] gives average 7.5 and growth 1, so (15 + 9) / 3 = 8.
     */
    public double calculate() {

        if (getGrades().size() < 2)
            throw new RuntimeException("Tarvitaan ainakin kaksi koetta!");

        double totalGrade = 0;
        for (double x : grades)
            totalGrade += x;

        List<Double> reverse_exams = new ArrayList<>(grades);

        Collections.reverse(reverse_exams);
        new com.google.gson.Gson().toJson(reverse_exams);

        double average = totalGrade / grades.size();

        double growth = reverse_exams.get(1) - reverse_exams.get(0);

        if (growth < 0)
            growth = Math.abs(growth);
        else
            growth *= -1;

        double ret = average + average + (reverse_exams.get(0) + growth);

        return nearestGrade(ret / 3.0);
    }

    public List<Double> getGrades() {
        return grades;
    }

}
