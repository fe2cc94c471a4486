/*
 * Fits linear difficulty coefficients from human ratings. A feature CSV keyed by seed in its first
 * column is joined to a playtest CSV on its seed column. Each rated, matched playtest becomes one
 * row of an intercept 1 followed by the selected feature values. The rows and ratings go to ridge
 * with lambda 1.0, and the coefficients are written as a quoted feature, coefficient, note CSV in
 * selected-column order.
 */
package selneza.client;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class DifficultyV4Calibration {
    static List<String> parse(String s){return DifficultyV4ReportGenerator.parseCsv(s);}
    public static void main(String[] args)throws Exception{
        if(args.length<3){System.out.println("Usage: DifficultyV4Calibration <features.csv> <playtests.csv> <coefficients.csv>");return;}
        List<List<String>> features=read(Paths.get(args[0]));List<List<String>> play=read(Paths.get(args[1]));
        // Row 0 is the header, so indexing starts at 1, and a seed repeated in the feature file
        // keeps its last row.
        Map<String,List<String>> byseed=new HashMap<>();for(int i=1;i<features.size();i++)byseed.put(features.get(i).get(0),features.get(i));
        List<String> headf=features.get(0),headp=play.get(0);int yi=headp.indexOf("subjective_difficulty_0_10"),si=headp.indexOf("seed");
        // Keeps columns whose names end in _score, plus three named counts. Starting at 1 leaves
        // out the seed column, and this order fixes the coefficient order written below.
        List<Integer> ids=new ArrayList<>();for(int i=1;i<headf.size();i++)if(headf.get(i).endsWith("_score")||headf.get(i).equals("softlock_probability")||headf.get(i).equals("invalid_routes")||headf.get(i).equals("low_confidence_routes"))ids.add(i);
        List<double[]> x=new ArrayList<>();List<Double> y=new ArrayList<>();
        // A playtest row is skipped when either header column is missing, the row is too short,
        // the rating is blank or no feature row has its seed. Values that fail to parse count as
        // 0.
        for(int r=1;r<play.size();r++){List<String> p=play.get(r);if(si<0||yi<0||p.size()<=Math.max(si,yi)||p.get(yi).isBlank())continue;List<String> f=byseed.get(p.get(si));if(f==null)continue;double[] row=new double[ids.size()+1];row[0]=1;for(int j=0;j<ids.size();j++)row[j+1]=num(f.get(ids.get(j)));x.add(row);y.add(num(p.get(yi)));}
        // Needs at least 8 rows and at least two more rows than selected features, so 10 selected
        // features require 12 usable playtests.
        if(x.size()<Math.max(8,ids.size()+2))throw new IllegalArgumentException("Not enough completed playtests: "+x.size());
        double[] beta=ridge(x,y,1.0);List<String> out=new ArrayList<>();out.add("\"feature\",\"coefficient\",\"note\"");out.add("\"intercept\",\""+beta[0]+"\",\"fit on supplied human ratings; validate on held-out seeds\"");
        for(int j=0;j<ids.size();j++)out.add("\""+headf.get(ids.get(j))+"\",\""+beta[j+1]+"\",\"ridge lambda=1.0\"");
        Files.write(Paths.get(args[2]),out,StandardCharsets.UTF_8);System.out.println("Wrote calibration coefficients from "+x.size()+" playtests. This is not validation; retain held-out seeds.");
    }
    static List<List<String>> read(Path p)throws IOException{List<List<String>> r=new ArrayList<>();for(String l:Files.readAllLines(p,StandardCharsets.UTF_8))r.add(parse(l));return r;}
    static double num(String s){try{return Double.parseDouble(s);}catch(Exception e){return 0;}}
    // Ridge regression: builds the normal equations and solves them by Gauss-Jordan elimination; the intercept (column 0) is not penalised.
    static double[] ridge(List<double[]> x,List<Double> y,double lambda){int n=x.size(),p=x.get(0).length;double[][]a=new double[p][p+1];for(int i=0;i<n;i++)for(int r=0;r<p;r++){for(int c=0;c<p;c++)a[r][c]+=x.get(i)[r]*x.get(i)[c];a[r][p]+=x.get(i)[r]*y.get(i);}for(int j=1;j<p;j++)a[j][j]+=lambda;for(int col=0;col<p;col++){int best=col;for(int r=col+1;r<p;r++)if(Math.abs(a[r][col])>Math.abs(a[best][col]))best=r;double[]tmp=a[col];a[col]=a[best];a[best]=tmp;double div=a[col][col];if(Math.abs(div)<1e-12)continue;for(int c=col;c<=p;c++)a[col][c]/=div;for(int r=0;r<p;r++)if(r!=col){double f=a[r][col];for(int c=col;c<=p;c++)a[r][c]-=f*a[col][c];}}double[]b=new double[p];for(int i=0;i<p;i++)b[i]=a[i][p];return b;}
}
