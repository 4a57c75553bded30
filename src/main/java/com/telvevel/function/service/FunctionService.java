/*
 * Routes a text function command to one of several feature services and returns that service's
 * result map. The constructor reads server addresses from a properties file and builds four
 * remote-backed services from them, then builds five local ones. getFunctionService parses the
 * command with parseFunctionParameters, switches on the extracted functionName, and passes the
 * parsed parameters plus the caller's memory and conversation maps to the chosen service. Every
 * failure along the way, including a service field left null at construction, reaches the caller
 * as a null return.
 */
package com.telvevel.function.service;

import com.telvevel.data.AttributeResult;
import com.telvevel.db.ScenarioDbAccess;
import com.telvevel.demo.OrderService;
import com.telvevel.demo.ProductService;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FunctionService {
    /**
     * Read once when the class loads: when the module.conf system property is set, it names a file
     * that replaces the bundled /function.properties resource.
     */
    private static String configPath = System.getProperty("module.conf", null);
    private static final Logger LOGGER = LoggerFactory.getLogger(FunctionService.class);
    private WeatherService weatherService = null;
    private MatchResultService matchResultService = null;
    private ImageService imageService = null;
    private KnowledgeService knowledgeService = null;
    private HoroscopeService horoscopeService = null;
    private TimeInfoService timeInfoService = null;
    private UserPathService userPathService = null;
    private OrderService orderService = null;
    private ProductService productService = null;

    public FunctionService(ScenarioDbAccess db) {
        Properties properties = new Properties();
        try {
            // A missing file or classpath resource makes the load throw, so the outer catch skips
            // every remote service construction below and those fields stay null.
            if (configPath != null)
                try (FileInputStream in = new FileInputStream(configPath)) { properties.load(in); }
            else
                try (InputStream in = this.getClass().getResourceAsStream("/function.properties")) { properties.load(in); }

            // Each construction sits in its own silent try, so one failure cannot stop the next;
            // an absent property key passes a null server through unchecked.
            try {
                this.weatherService = new WeatherService(properties.getProperty("SCENARIO_WEATHER_SERVER"));
            } catch (Exception e) {}

            try {
                this.imageService = new ImageService(properties.getProperty("SCENARIO_IMAGE_SERVER"));
            } catch (Exception e) {}

            try {
                this.knowledgeService = new KnowledgeService(properties.getProperty("SCENARIO_KNOWLEDGE_SERVER"));
            } catch (Exception e) {}

            try {
                this.horoscopeService = new HoroscopeService(properties.getProperty("SCENARIO_HOROSCOPE_SERVER"));
            } catch (Exception e) {}
        } catch (Exception e) {
            e.printStackTrace();
            LOGGER.info("Failed to Initialize FunctionService!", e);
        }

        // Built outside the try, so these exist even when configuration loading failed; only the
        // user-path service needs the database handle.
        this.matchResultService = new MatchResultService();
        this.orderService = new OrderService();
        this.productService = new ProductService();
        this.timeInfoService = new TimeInfoService();
        this.userPathService = new UserPathService(db);
    }

    /**
     * Returns null when the command yields no functionName, the name matches no case, or anything
     * throws, including a call on a service field that stayed null; otherwise it returns the
     * service's own map, which may itself be null.
     */
    public Map<String, Object> getFunctionService(String functionCommand, Map<String, Object> memoryResult,
                                                  Map<String, List<AttributeResult>> conversationVariables, String userId){
        Map<String, Object> ret = new HashMap<>();
        try {
            Map<String, Object> parameters = parseFunctionParameters(functionCommand);
            LOGGER.info("Function: " + parameters);

            if (!parameters.containsKey("functionName")) {
                LOGGER.info("[Scenario][FunctionService] No function name extracted: " + functionCommand);
                ret = null;
            } else {
                switch (parameters.get("functionName").toString()) {
                    case "getWeather":
                        ret = weatherService.getWeather(parameters, memoryResult, conversationVariables);
                        LOGGER.info("[Scenario][FunctionService][getWeather]: " + ret);
                        break;
                    case "getConstellationMatch":
                        ret = matchResultService.getZodiacSignMatch(memoryResult, conversationVariables);
                        LOGGER.info("[Scenario][FunctionService][getConstellationMatch]: " + ret);
                        break;
                    case "getImage":
                        ret = imageService.getImage(functionCommand, parameters);
                        LOGGER.info("[Scenario][FunctionService][getImage]: " + ret);
                        break;
                    case "getBeautyImage":
                        ret = imageService.getBeautyImage(functionCommand, parameters);
                        LOGGER.info("[Scenario][FunctionService][getBeautyImage]: " + ret);
                        break;
                    case "getTravelSpots":
                        ret = knowledgeService.getTravelSpots(conversationVariables);
                        LOGGER.info("[Scenario][FunctionService][getTravelSpots]: " + ret);
                        break;
                    case "getHoroscopeFortune":
                        ret = horoscopeService.getHoroscopeFortune(parameters, memoryResult, conversationVariables);
                        LOGGER.info("[Scenario][FunctionService][getHoroscopeFortune]: " + ret);
                        break;
                    case "getUserOrder":
                        // Only the order service gets the parameters without functionName; every
                        // other service receives the map with it still present.
                        parameters.remove("functionName");
                        ret = orderService.getOrderInfo(functionCommand, parameters, conversationVariables);
                        LOGGER.info("[Scenario][FunctionService][getUserOrder]: " + ret);
                        break;
                    case "getDemoImage":
                        ret = productService.getDemoImageUrl(parameters);
                        LOGGER.info("[Scenario][FunctionService][getDemoImage]: " + ret);
                        break;
                    case "getRecommandImageUrl":
                        ret = productService.getRecommandImageUrl(conversationVariables);
                        LOGGER.info("[Scenario][FunctionService][getRecommandImageUrl]: " + ret);
                        break;
                    case "checkTimeDuration":
                        ret = timeInfoService.checkTimeDuration(parameters);
                        LOGGER.info("[Scenario][FunctionService][checkTimeDuration]: " + ret);
                        break;
                    case "getMatchResult":
                        ret = matchResultService.getMatchResult(parameters, memoryResult, conversationVariables);
                        LOGGER.info("[Scenario][FunctionService][getMatchResult]: " + ret);
                        break;
                    case "getRecentScenarios":
                        ret = userPathService.checkUserPath(parameters, userId);
                        LOGGER.info("[Scenario][FunctionService][getRecentScenarios]: " + ret);
                        break;
                    default:
                        ret = null;
                        LOGGER.info("[Scenario][FunctionService][NoFunctionSupport]: " + ret);
                        break;
                }
            }
        } catch (Exception e) {
            // Exceptions from parsing or from any service end here and are only logged at info
            // level, so callers cannot tell a failure from an unsupported function.
            ret = null;
            LOGGER.info("[Scenario][FunctionService][Exception] - " + e);
        }

        return ret;
    }

    /**
     * Splits on '[', ']', '&' and the full-width '＆'; tokens holding '=' become trimmed key-value
     * pairs and any other token becomes functionName. For "[getWeather&city=X]" the tokens are "",
     * "getWeather" and "city=X" (split drops the trailing empty one), giving
     * functionName=getWeather and city=X.
     */
    private Map<String, Object> parseFunctionParameters(String functionCommand) {
        Map<String, Object> parameters = new HashMap<>();

        // Parse function name and function parameters
        String[] tokens = functionCommand.split("[\\[\\]\\&＆]");
        for (String funcStr : tokens) {
            if (funcStr.contains("=")) {
                String paras[] = funcStr.split("[=]");
                // Only tokens with exactly one '=' and text after it are kept, so "a=b=c" and "a="
                // are dropped silently.
                if (paras.length == 2) {
                    parameters.put(paras[0].trim(), paras[1].trim());
                }

            } else {
                // Each non-pair token overwrites the name, so the last one wins, including the
                // empty token produced by a leading '[' or two adjacent delimiters; the name is
                // not trimmed, so a stray space sends the switch to its default case.
                parameters.put("functionName", funcStr);
            }
        }

        return parameters;
    }

}
