/*
 * Runs the example host: it starts Spring Boot, fills a Person from up to three command-line
 * arguments, builds a query wrapper from it, prints the SQL and its parameters, prints each
 * matching row with its texts filled, then exits with Spring's exit code.
 */
package com.gitee.cydania.example;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.gitee.cydania.DictTextResultSetHandlerPlugin;
import com.gitee.cydania.WrapperUtil;

import org.mybatis.spring.annotation.MapperScan;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;

/**
 * A host application of the library. Arguments: a name prefix, then a comma list of ids, then a
 * dept id; each may be left out.
 */
@SpringBootApplication(scanBasePackages = "com.gitee.cydania")
@MapperScan("com.gitee.cydania.example")
public class ExampleApplication {

    @Bean
    public DictTextResultSetHandlerPlugin dictTextResultSetHandlerPlugin() {
        // Caches the city table, which the refresher test expects to find loaded.
        return new DictTextResultSetHandlerPlugin("city");
    }

    public static void main(String[] args) {
        ConfigurableApplicationContext context = SpringApplication.run(ExampleApplication.class, args);
        Person person = new Person();
        // A missing argument leaves the field null, and the wrapper then adds no clause for it.
        person.setName(args.length > 0 ? args[0] : null);
        person.setIds(args.length > 1 ? args[1] : null);
        // A dept argument that is not a number makes Long.valueOf throw before any query runs.
        person.setDeptId(args.length > 2 ? Long.valueOf(args[2]) : null);
        QueryWrapper<Person> wrapper = WrapperUtil.buildQueryWrapper(person);
        System.out.println(wrapper.getTargetSql() + " " + wrapper.getParamNameValuePairs());
        context.getBean(PersonMapper.class).selectList(wrapper).forEach(System.out::println);
        // SpringApplication.exit closes the context and gives the code that System.exit then
        // returns.
        System.exit(SpringApplication.exit(context));
    }
}
