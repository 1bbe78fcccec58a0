create sequence seq_section_id;
create sequence seq_lap_id;
create table section (id bigint primary key, start varchar not null, goal varchar not null);
create table lap (id bigint primary key, section_id bigint not null, elapse_med double, elapse_med_var double, elapse_tail double, elapse_tail_var double, elapse_worst double, elapse_worst_var double, sample_date timestamp, n_sample int);
